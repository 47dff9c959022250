/*
 * Renders a voice message row: an animated play icon, a duration label, a bubble whose width
 * follows the audio length, an unread badge on received messages, and an optional speech-to-text
 * transcript. init must run before onBind or any click, because it assigns the lateinit service,
 * read repository and converter. onBind reads playback state from the adapter's AudioPlayService
 * and registers this holder for its callbacks, and those callbacks then drive the icon and the
 * label. A click plays, pauses or resumes a cached file, or downloads the file and plays it when
 * the download completes; both paths mark the message read.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.utils.AudioPlayService
import com.syvonix.finochat.utils.AudioTextConverter
import com.syvonix.finochat.utils.ConvertEventListener
import com.syvonix.finochat.utils.ConvertStatus
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter
import com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter
import com.syvonix.finochatmessage.chat.tools.AudioReadRepo
import com.syvonix.finochatmessage.chat.tools.IAudioReadRepo

import java.io.File

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.Message

class AudioViewHolder(itemView: View) : CommonInfoViewHolder(itemView), AudioPlayService.AudioPlayListener {

    private lateinit var audioPlayService: AudioPlayService
    private lateinit var audioReadRepo: IAudioReadRepo
    private lateinit var audioTextConverter: AudioTextConverter

    private val icPlay: ImageView = itemView.findViewById(R.id.ic_play)
    private val durationTxt: TextView = itemView.findViewById(R.id.tv_duration)
    private val convertedContentTxt: TextView = itemView.findViewById(R.id.tv_converted_content)
    private val convertFinishedTxt: TextView = itemView.findViewById(R.id.tv_convert_finished)
    private val newVoiceBadge: ImageView? = itemView.findViewById(R.id.red_badge)
    private val zone = itemView.findViewById<View>(R.id.rl_play_zone)
    private var durationStr: String? = null
    /**
     * Last row bound here, compared by identity in onBind to decide whether the transcript state
     * belongs to a different message.
     */
    private var boundRow: MessageRow? = null

    init {
        showPressEffect = false
    }

    /**
     * When the transcript is hidden and no conversion has succeeded, this starts a conversion
     * instead of showing text; the SUCCESS callback registered in onBind then shows the
     * transcript.
     */
    fun changeConvertedContentVisibility() {
        if (convertedContentTxt.visibility == View.VISIBLE) {
            convertFinishedTxt.visibility = View.GONE
            convertedContentTxt.visibility = View.GONE
        } else {
            if (audioTextConverter.convertStatus == ConvertStatus.SUCCESS) {
                convertedContentTxt.text = audioTextConverter.convertedText
                convertFinishedTxt.visibility = View.VISIBLE
                convertedContentTxt.visibility = View.VISIBLE
            } else {
                audioTextConverter.audioToText()
            }
        }
    }

    fun isConvertedContentVisible() = convertedContentTxt.visibility == View.VISIBLE

    fun isHandsetMode() :Boolean{
        return Preferences.isHandsetMode
    }

    /**
     * Wires the dependencies every other method relies on and returns this so the call can be
     * chained.
     */
    override fun init(adapter: MessagesListAdapter, session: MXSession, mediasCache: MXMediasCache, listener: AbstractMessagesAdapter.IMessageItemListener?): BaseMessageViewHolder {
        super.init(adapter, session, mediasCache, listener)
        audioPlayService = mAdapter.audioPlayService
        audioReadRepo = AudioReadRepo
        audioTextConverter = AudioTextConverter()
        return this;
    }

    /**
     * The row counts as loading only while a speech-to-text conversion is running.
     */
    override fun isLoading(): Boolean {
        return audioTextConverter.convertStatus == ConvertStatus.CONVERTING
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // Reassigned on each bind, so the holder always uses the service the adapter holds at that
        // moment.
        audioPlayService = mAdapter.audioPlayService
        audioReadRepo = AudioReadRepo
        if (!isSender) {
            newVoiceBadge?.apply {
                // The badge shows on received messages whose event id the read repository has not
                // yet recorded.
                val showBadge = !audioReadRepo.isEventRead(row.event.eventId)
                visibility = if (showBadge) View.VISIBLE else View.GONE
            }
        }
        var isCached = false;
        val audioMessage = message as AudioMessage
        val file = mMediasCache.mediaCacheFile(audioMessage.url, audioMessage.mimeType)
        isCached = file != null

        // Duration is in milliseconds and integer division truncates it to whole seconds followed
        // by a double quote, e.g. 65400 becomes " 65\"".
        durationStr = " ${(audioMessage?.info?.duration ?: 0) / 1000}\""
        durationTxt.text = durationStr
        setMsgWidth(audioMessage?.info?.duration ?: 0)
        // Short-circuit evaluation means file!! runs only when the file is cached; the icon resets
        // to its first frame unless this file is the service's current track.
        if (!isCached || !audioPlayService.isPlaying(file!!.absolutePath)) {
            val drawable = icPlay.drawable as AnimationDrawable
            drawable.stop()
            drawable.selectDrawable(0)
            msgContentView.isSelected = false
        } else {
            // The current track may be paused, so the icon animates only while the service reports
            // playing.
            if (audioPlayService.isPlaying()) {
                val drawable = icPlay.drawable as AnimationDrawable
                drawable.start()
            } else {
                val drawable = icPlay.drawable as AnimationDrawable
                drawable.stop()
                drawable.selectDrawable(0)
            }
            msgContentView.isSelected = audioPlayService.isPlaying()
        }
        audioPlayService.setAudioPlayListener(this)
        // A holder bound to another row drops the previous message's transcript; a rebind of the
        // same row, as after each conversion status change, keeps it.
        if (boundRow !== row) {
            boundRow = row
            audioTextConverter.convertStatus = ConvertStatus.NONE
            audioTextConverter.convertedText = null
            convertFinishedTxt.visibility = View.GONE
            convertedContentTxt.visibility = View.GONE
        }
        audioTextConverter.bind(audioMessage, object : ConvertEventListener {
            override fun onConvertStatusChanged(status: ConvertStatus, convertedText: String?) {
                when (status) {
                    ConvertStatus.SUCCESS -> {
                        convertedContentTxt.text = convertedText
                        convertFinishedTxt.visibility = View.VISIBLE
                        convertedContentTxt.visibility = View.VISIBLE
                    }
                    ConvertStatus.FAILURE -> {
                        Toast.makeText(mContext, R.string.fc_audio_to_text_convert_failure, Toast.LENGTH_SHORT).show()
                    }
                    else -> {}
                }

                // Every status change asks the adapter to rebind this row; because boundRow
                // matches, the rebind keeps the transcript state.
                mAdapter.notifyItemChanged(row)
            }
        })
    }

    // Bubble width grows linearly with the audio duration
    private fun setMsgWidth(duration: Long) {
        val minWidth = itemView.context.dip(48)
        val maxWidth = itemView.context.dip(124)
        // Linear scale anchored at 1000 ms: 1000 ms gives 48dp, 30500 ms gives 48 + 29500/59000 ×
        // 124 = 110dp, and 60000 ms gives 172dp; 0 ms gives about 45.9dp, and nothing clamps the
        // result to either bound.
        val width = minWidth.toDouble() + (duration.toDouble() - 1000) / 59000.toDouble() * maxWidth
        zone.layoutParams.width = width.toInt()
        zone.requestLayout()
    }

    override fun onItemClick(row: MessageRow, message: Message) {
        val playAudio: (file: File) -> Unit = { file ->
            audioPlayService.playAudio(file.absolutePath, this@AudioViewHolder)
        }
        val audioMessage = message as AudioMessage
        var file = mMediasCache.mediaCacheFile(audioMessage.url, audioMessage.mimeType)
        if (file != null) {
            // This file is the service's current track, so a click toggles pause and resume and
            // updates the icon directly.
            if (audioPlayService.isPlaying(file.absolutePath)) {
                if (audioPlayService.isPlaying()) {
                    audioPlayService.pause()
                    val drawable = icPlay.drawable as AnimationDrawable
                    drawable.stop()
                    drawable.selectDrawable(0)
                } else {
                    audioPlayService.resume()
                    val drawable = icPlay.drawable as AnimationDrawable
                    drawable.start()
                }
            } else {
                // Another track or none is active, so playback starts with this holder as listener
                // and onPlayStart starts the animation.
                playAudio(file)
                makeMsgRead(row)
            }
        } else {
            // Reuses a download already running for this URL, so repeated taps do not start a
            // second one.
            var downloadId = mMediasCache.downloadIdFromUrl(audioMessage.url)
            if (downloadId == null) {
                downloadId = mMediasCache.downloadMedia(mContext, mSession.homeServerConfig, audioMessage.url, audioMessage.mimeType, audioMessage.file)
            }

            // The tag records the pending download id; the completion listener plays only when the
            // tag still matches, and clears it so the download plays once.
            zone.tag = downloadId

            mMediasCache.addDownloadListener(downloadId, object : MXMediaDownloadListener() {
                override fun onDownloadComplete(downloadId: String?) {
                    if (downloadId == zone.tag) {
                        zone.tag = null
                        // Queries the cache again after the download; file!! assumes the completed
                        // download is now cached.
                        file = audioMessage.run { mMediasCache.mediaCacheFile(audioMessage.url, audioMessage.mimeType) }
                        playAudio(file!!)
                    }
                }
            })

            // The message is marked read at the tap, before the download finishes.
            makeMsgRead(row)
        }
    }

    private fun makeMsgRead(row: MessageRow) {
        // Only a received message with a visible badge is persisted as read, so repeated clicks
        // call markEventRead once per shown badge.
        if (!isSender && newVoiceBadge?.visibility == View.VISIBLE) {
            newVoiceBadge?.visibility = View.GONE
            audioReadRepo.markEventRead(row.event.eventId)
        }
    }

    fun switchAudioPlayMode(isHandsetMode: Boolean) {
        audioPlayService.switchAudioPlayMode(isHandsetMode)
    }

    /**
     * Playback finished: the icon returns to its first frame and the label shows the total
     * duration again.
     */
    override fun onPlayComplete() {
        durationTxt.text = durationStr
        val drawable = icPlay.drawable as AnimationDrawable
        drawable.stop()
        drawable.selectDrawable(0)
        msgContentView.isSelected = false
    }

    /**
     * While playing, the label shows the elapsed position formatted by MediaMetaDataUtils;
     * otherwise it shows the total duration.
     */
    override fun onPlayProgressUpdate(buffer: Int, position: Int, total: Int) {
        durationTxt.text = if (audioPlayService.isPlaying()) {
            MediaMetaDataUtils.formatDuration(position.toLong())
        } else {
            durationStr
        }
    }

    override fun onPlayStart() {
        val drawable = icPlay.drawable as AnimationDrawable
        drawable.start()
        msgContentView.isSelected = true
        // Reports the start to the item listener together with the current handset-mode
        // preference.
        mMessageItemListener?.onAudioStartPlay(isHandsetMode())
    }

    override fun onPlayPause() {
        durationTxt.text = if (audioPlayService.isPlaying()) {
            MediaMetaDataUtils.formatDuration(getPosition().toLong())
        } else {
            durationStr
        }
    }

    override fun onPlayResume() {
        // A resume sends the listener the same start notification as a fresh start.
        mMessageItemListener?.onAudioStartPlay(isHandsetMode())
    }

    override fun onPlayModeChanged(isHandsetMode: Boolean, isPlaying:Boolean) {
        mMessageItemListener?.onAudioPlayModeChanged(isHandsetMode,isPlaying )
    }

}
