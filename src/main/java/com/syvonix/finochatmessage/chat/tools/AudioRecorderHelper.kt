/*
 * Runs hold-to-talk voice recording on a room's record button: touch events start, cancel or stop
 * an AudioRecordService, and its listener reports duration, voice level and outcome back. One
 * state field (idle, recording, cancel, too short) decides what the floating indicator and the
 * button label show, and refreshIndicator draws it. Finished recordings are sent as voice media
 * through RoomMediasSender. The constructor only binds the indicator views, so init() must be
 * called before the button responds or any callback arrives.
 */
package com.syvonix.finochatmessage.chat.tools

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.content.isPermissionGranted
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.utils.AudioRecordService
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity

import org.jetbrains.anko.dip

import java.io.File

class AudioRecorderHelper(
    private val roomActivity: RoomActivity,
    private val roomMediasSender: RoomMediasSender,
    private val btAudioRecord: Button
) {

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_RECORDING = 1
        private const val STATE_CANCEL = 2
        private const val STATE_TOO_SHORT = 3
    }

    /**
     * getSystemService can return null, which is why each vibrate call goes through ?.
     */
    private val vibrator = ContextCompat.getSystemService(roomActivity, Vibrator::class.java)

    private val mContext: Context = roomActivity
    private var mAudioRecordService = AudioRecordService(mContext)
    private lateinit var indicator: View
    private lateinit var tvDuration: TextView
    private lateinit var notice: TextView
    private lateinit var image: ImageView
    private lateinit var indicatorBg: GradientDrawable
    /**
     * Guards MOVE and UP handling, so only a gesture that actually started a recording can switch
     * to cancel or end it; every recorder callback sets it back to false.
     */
    private var isRecording = false
    /**
     * Holds one of the STATE_ constants; touch handling and recorder callbacks write it, and
     * refreshIndicator turns it into views and text.
     */
    private var state = STATE_IDLE
    /**
     * The last level reported by the recorder, halved to index voiceLevelImages, so levels 0 to 9
     * map onto the five images; for example, 7 / 2 = 3 selects microphone_3.
     */
    private var voiceLevel = 0
    private var duration = 0L
    private val voiceLevelImages = intArrayOf(
        R.drawable.microphone_0,
        R.drawable.microphone_1,
        R.drawable.microphone_2,
        R.drawable.microphone_3,
        R.drawable.microphone_4
    )

    init {
        // Both limits are in milliseconds: a 1000 ms minimum and 60 * 1000 = 60000 ms maximum.
        mAudioRecordService.minDuration = 1000
        mAudioRecordService.maxDuration = 60 * 1000
        indicator = roomActivity.findViewById(R.id.audio_record_indicator)
        tvDuration = indicator.findViewById(R.id.time)
        notice = indicator.findViewById(R.id.notice)
        image = indicator.findViewById(R.id.image)
        // The cast requires the indicator's background to be a GradientDrawable, so that its
        // colour can be changed per state; any other drawable throws here.
        indicatorBg = indicator.background as GradientDrawable
    }

    private fun refreshIndicator() {
        // Views may only be changed on the main thread, so a call from any other thread reposts
        // itself there and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            roomActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    refreshIndicator()
                }
            })
            return
        }
        when (state) {
            STATE_IDLE -> {
                indicator.visibility = View.GONE
                btAudioRecord.setText(R.string.press_to_record)
            }
            STATE_RECORDING -> {
                indicator.visibility = View.VISIBLE
                tvDuration.visibility = View.VISIBLE
                tvDuration.text = MediaMetaDataUtils.formatDuration(duration)
                image.setImageResource(voiceLevelImages[voiceLevel / 2])
                notice.setText(R.string.release_send_scroll_cancel)
                indicatorBg.setColor(0xB2333333.toInt())
                btAudioRecord.setText(R.string.release_to_send)
            }
            STATE_CANCEL -> {
                indicator.visibility = View.VISIBLE
                tvDuration.visibility = View.INVISIBLE
                image.setImageResource(R.drawable.send_cancel)
                notice.setText(R.string.release_finger_cancel_send)
                indicatorBg.setColor(0xB2EA4335.toInt())
                btAudioRecord.setText(R.string.release_to_cancel)
            }
            STATE_TOO_SHORT -> {
                indicator.visibility = View.VISIBLE
                tvDuration.visibility = View.INVISIBLE
                indicatorBg.setColor(0xB2333333.toInt())
                image.setImageResource(R.drawable.less_than_1s)
                notice.setText(R.string.audio_too_short)
                btAudioRecord.setText(R.string.press_to_record)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun init() {
        mAudioRecordService.setAudioRecorderListener(object : AudioRecordService.AudioRecorderListener {
            override fun onProgressUpdate(duration: Long, voiceLevel: Int) {
                this@AudioRecorderHelper.duration = duration
                this@AudioRecorderHelper.voiceLevel = voiceLevel
                refreshIndicator()
            }

            override fun onError() {
                isRecording = false
                state = STATE_IDLE
                refreshIndicator()
                Toast.makeText(roomActivity, "错误", Toast.LENGTH_SHORT).show()
            }

            // Shows the too-short notice for 1000 ms, then goes back to idle only if no new
            // gesture has changed the state in the meantime.
            override fun onDurationTooShort() {
                isRecording = false
                state = STATE_TOO_SHORT
                refreshIndicator()
                indicator.postDelayed(object : Runnable {
                    override fun run() {
                        if (state == STATE_TOO_SHORT) {
                            state = STATE_IDLE
                            refreshIndicator()
                        }
                    }
                }, 1000)
            }

            // Resets the UI before sending, and marks the item with userVoice so the file goes out
            // as a voice message.
            override fun onRecordComplete(output: File) {
                isRecording = false
                state = STATE_IDLE
                refreshIndicator()
                roomMediasSender.sendMedia(SharedDataItem(Uri.fromFile(output)).apply {
                    userVoice = true
                })
            }
        })


        // Every path returns false, so the listener never consumes the touch and the button's own
        // handling still runs.
        btAudioRecord.setOnTouchListener OnTouch@{ _, event ->
            if (!roomActivity.isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    roomActivity.checkPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
                }
                return@OnTouch false
            }

            // Sliding the finger far enough above the button cancels the recording
            val willCancel = event.y < -mContext.dip(110)

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    state = STATE_RECORDING
                    refreshIndicator()
                    isRecording = true
                    mAudioRecordService.startRecord()
                    vibrator?.vibrate(100)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isRecording) {
                        state = if (willCancel) {
                            STATE_CANCEL
                        } else {
                            STATE_RECORDING
                        }
                        refreshIndicator()
                    }
                }
                // A release or system cancel above the threshold discards the recording and resets
                // the UI at once; otherwise stopRecord is called and the state is left for the
                // recorder callbacks to reset.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (willCancel) {
                            mAudioRecordService.cancelRecord()
                            state = STATE_IDLE
                            refreshIndicator()
                        } else {
                            mAudioRecordService.stopRecord()
                        }
                    }
                }

            }

            false
        }
    }
}
