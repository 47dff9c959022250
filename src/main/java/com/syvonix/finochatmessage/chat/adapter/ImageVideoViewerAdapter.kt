/*
 * Pages a mutable list of chat media entries inside a ViewPager, building a GIF, still-image or
 * video page for each entry and releasing the video player when a page is destroyed.
 * setPrimaryItem tracks the currently shown page: it stops the previous video, sets a
 * shared-element transition name and caches the shown view for getCurrentItemView and
 * onBackPressed. A long press on an image or video opens a bottom sheet of actions built by
 * showSheetMenu. For images, that sheet may later gain a QR-code entry found by a background
 * decode. Callers can prepend or append entries through addMediaViewerData; getFirstEventId and
 * getLastEventId read the current list ends.
 */
package com.syvonix.finochatmessage.chat.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder
import com.syvonix.finochat.components.view.refresh
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.QRCodeParser
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.ImageViewer
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochat.widget.VideoPlayer
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.FavoriteOption
import com.syvonix.finochatmessage.chat.listener.ForwardOption
import com.syvonix.finochatmessage.chat.listener.SaveOption
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.media.VideoSource
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.util.Log

/**
 * The list is modified in place by addMediaViewerData, so the caller's list grows too.
 */
class ImageVideoViewerAdapter(private val mActivity: BaseActivity, private val mediaViewerData: MutableList<MediaViewerData>, private val mRoomId: String?) : PagerAdapter() {
    private val mInflater: LayoutInflater = mActivity.layoutInflater
    /**
     * Stays -1 until the first setPrimaryItem call, which lets the video loaders tell that no page
     * has been shown yet.
     */
    private var mLatestPrimaryItemPosition = -1
    /**
     * The next four fields hold the views of the current primary page; setPrimaryItem reads the
     * ImageViewer and VideoPlayer fields to reset the previous page before switching.
     */
    private var mImageViewer: ImageViewer? = null
    private var mVideoPlayer: VideoPlayer? = null
    private var mImageView: ImageView? = null
    private var mView: View? = null

    /**
     * instantiateItem returns the page view itself as the key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getCount(): Int = mediaViewerData.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val data = mediaViewerData[position]
        // An entry counts as an image when either its message type or its MIME type says so; any
        // other entry gets a video page.
        val item: View = if (data.msgType == "m.image" || data.mimeType?.contains("image/") == true) {
            if (data.mimeType == "image/gif") {
                // GIFs use their own layout and a plain ImageView, loaded at a fixed 450 by 450
                // size, instead of the zoomable ImageViewer.
                val item = mInflater.inflate(R.layout.item_image_msg_viewer_gif, container, false)
                val imageGif = item.findViewById<ImageView>(R.id.image_viewer)
                val video = item.findViewById<VideoPlayer>(R.id.video_player)
                imageGif.visibility = View.VISIBLE
                video.visibility = View.GONE
                ImageLoaders.chatMsgLoader().loadChatMsgGif(container.context, data.url, imageGif, 450, 450)
                item
            } else {
                val item = mInflater.inflate(R.layout.item_image_msg_viewer, container, false)
                val image = item.findViewById<ImageViewer>(R.id.image_viewer)
                val video = item.findViewById<VideoPlayer>(R.id.video_player)
                image.visibility = View.VISIBLE
                video.visibility = View.GONE
                loadImage(image, data)
                item
            }
        } else {
            val item = mInflater.inflate(R.layout.item_image_msg_viewer, container, false)
            val image = item.findViewById<ImageViewer>(R.id.image_viewer)
            val video = item.findViewById<VideoPlayer>(R.id.video_player)
            video.visibility = View.VISIBLE
            image.visibility = View.GONE
            loadVideo(video, data)
            item
        }
        // Index 0 inserts the page at the front of the container's children; the pager positions
        // pages itself, so child order does not set their place on screen.
        container.addView(item, 0)

        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        Log.d(LOG_TAG, "destroyItem position : $position")
        val view = `object` as View
        // Both layouts contain a video_player id, so this lookup also finds the hidden player on
        // image pages; the safe call covers the case where no player is found.
        val videoPlayer = view.findViewById<VideoPlayer>(R.id.video_player)
        videoPlayer?.release()
        container.removeView(view)
    }

    fun getUrl(position: Int): String {
        // Throws if the entry has no URL.
        return mediaViewerData[position].url!!
    }

    fun getLastEventId(): String? {
        return mediaViewerData.lastOrNull()?.eventId
    }

    fun getFirstEventId(): String? {
        return mediaViewerData.firstOrNull()?.eventId
    }

    fun getCurrentEventId(): String? {
        // Requires setPrimaryItem to have run at least once; at -1 this index is out of range.
        return mediaViewerData[mLatestPrimaryItemPosition].eventId
    }

    fun addMediaViewerData(order: Int? = null, mediaViewerDataList: List<MediaViewerData>) {
        // Only an explicit 0 prepends, for example older media loaded while paging backwards; null
        // or any other value appends.
        if (order == 0) {
            this.mediaViewerData.addAll(0, mediaViewerDataList)
        } else {
            this.mediaViewerData.addAll(mediaViewerDataList)
        }
        notifyDataSetChanged()
    }

    fun getCurrentItemView(): View? {
        return mView
    }

    private fun loadImage(imageViewer: ImageViewer, mediaViewerData: MediaViewerData) {
        // The first callback closes the viewer by delegating back to the activity. The long-press
        // callback receives the loaded file, whose path is used for QR decoding.
        imageViewer.load(mediaViewerData, { mActivity.onBackPressed() }, { file ->
            showSheetMenu(mediaViewerData, file.absolutePath)
        })
    }

    private fun loadVideo(videoPlayer: VideoPlayer, mediaViewerData: MediaViewerData) {
        val mediaSource = "finchat"
        val videoSource = VideoSource(mediaSource, mediaViewerData)
        // The second argument is true only while no page has become primary yet, that is, for the
        // pages built before the first setPrimaryItem call.
        videoPlayer.setVideoSource(videoSource, mLatestPrimaryItemPosition == -1, false)
        videoPlayer.setOnLongClickListener {
            showSheetMenu(mediaViewerData)
            true
        }
    }

    private fun showSheetMenu(mediaViewerData: MediaViewerData, originalMsg: String? = null) {
        // Each entry pairs a string resource with its action. The menu item id is the entry's
        // index, which is how the listener finds the action to run.
        val menuList = mutableListOf<Pair<Int, () -> Unit>>()

        //Forward
        if (mediaViewerData.content.isNotEmpty()
                && ServiceFactory.getInstance().options.appConfig.chat.forward) {
            menuList.add(R.string.forward to {
                ForwardOption.process(mActivity, mediaViewerData.content, mRoomId)
            })
        }

        // Favorite
        if (mediaViewerData.content.isNotEmpty() && FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk && ServiceFactory.getInstance().options.appConfig.chat.favorite && (mediaViewerData.content.isNotEmpty())) {
            // The content emptiness check appears twice; the Favorite entry needs non-empty
            // content, the net-disk license feature and the favorite config flag.
            menuList.add(R.string.favorite to {
                val session = ServiceFactory.getInstance().sessionManager.currentSession
                // Throws if there is no current session when Favorite is tapped.
                val dataHandler = session!!.dataHandler
                val store = dataHandler.store
                val event = store.getEvent(mediaViewerData.eventId, mRoomId)
                // Uses the stored event's sender when the event is found in the store, otherwise
                // the userId carried by the media entry.
                FavoriteOption.process(mActivity, mediaViewerData.msgType!!, mediaViewerData.content, mediaViewerData.url, event?.sender ?: mediaViewerData.userId, mRoomId)
            })
        }

        //Save to phone
        if (mediaViewerData.msgType == "m.video"
                || mediaViewerData.msgType == "m.image") {
            menuList.add(R.string.fc_save_to_phone to {
                SaveOption.process(mActivity, mediaViewerData.url!!, mediaViewerData.mimeType ?: "", mediaViewerData.name
                        ?: "unknown", mRoomId, true)
            })
        }

        //Locate to chat
        if (mRoomId?.isNotBlank() == true) {
            menuList.add(R.string.locate_to_chat to {
                RoomActivity.start(mActivity, mRoomId, mediaViewerData.eventId, false)
            })
        }

        //Cancel
        menuList.add(R.string.cancel to {})

        fun Int.toMenuItem(text: Int) = BottomSheetMenuItem(mActivity, this, mActivity.getString(text), null)
        val menuItemList = menuList.mapIndexed { index, pair ->
            index.toMenuItem(pair.first)
        }.toMutableList()
        val bottomSheet = BottomSheet.Builder(mActivity).let {
            it.setMenuItems(menuItemList)
            it.setListener(SimpleBottomSheetListener { _, menuItem, _ ->
                menuList[menuItem.itemId].second.invoke()
            })
            it.create()
        }
        // Showing a dialog on a finishing or destroyed activity would fail, so the sheet is only
        // built and dropped in that case.
        if (!mActivity.isFinishing && !mActivity.isDestroyed) {
            bottomSheet.show()
        }

        // Only image long presses pass a file path, so only they try to decode a QR code.
        if (!originalMsg.isNullOrBlank()) {
            // A null decode result becomes an empty string, and the filter below then drops it, so
            // nothing is emitted and no entry is added.
            Single.fromCallable {
                QRCodeDecoder.syncDecodeQRCode(originalMsg) ?: ""
            }.filter {
                !TextUtils.isEmpty(it)
            }.map {
                R.string.recongize_qrcode to { QRCodeParser.parse(mActivity, null, it, null, null, null) }
            }.delay(500, TimeUnit.MILLISECONDS)
                    .bindToLifecycle(mActivity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Append the action so existing item ids keep matching their indices.
                        menuList.add(it)
                        // The new item's id is its action's index in menuList, and it is shown
                        // before the last item so Cancel stays at the bottom.
                        menuItemList.add(menuItemList.lastIndex, menuList.lastIndex.toMenuItem(it.first))
                        // Redraws the already visible sheet so the new row appears.
                        bottomSheet.refresh()
                    }, {
                        Log.e(LOG_TAG, "showSheetMenu:", it)
                    })
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // The pager calls this repeatedly for the same page, so work is done only when the shown
        // position changes.
        if (mLatestPrimaryItemPosition != position) {
            val itemView = `object` as View
            // Clears the position tag from the previously shown ImageViewer before a new page
            // takes over.
            mImageViewer?.setImageViewTag(null)
            //切换图片时暂停视频播放
            mVideoPlayer?.stop()

            val mediaViewerData = mediaViewerData[position]
            // Entries without an event id share one generic transition name; others get a name
            // built from their event id so the entering transition can match the source view.
            val transitionName = if (mediaViewerData.eventId.isNullOrEmpty()) {
                mActivity.getString(R.string.share_element)
            } else {
                mActivity.getString(R.string.share_element_transition_name_with_event_id, mediaViewerData.eventId)
            }
            if (mediaViewerData.msgType == "m.video") {
                val videoPlayer = itemView.findViewById<VideoPlayer>(R.id.video_player)
                val mediaSource = "finchat"
                val videoSource = VideoSource(mediaSource, mediaViewerData)
                // The video source is set again here with an extra true flag that loadVideo does
                // not pass, and this player replaces the cached one so the next switch stops it.
                videoPlayer.setVideoSource(videoSource, mLatestPrimaryItemPosition == -1, false, true)
                ViewCompat.setTransitionName(videoPlayer, transitionName)
                mVideoPlayer = videoPlayer

                mView = mVideoPlayer
            } else if (mediaViewerData.mimeType == "image/gif") {
                val imageView = itemView.findViewById<ImageView>(R.id.image_viewer)
                ViewCompat.setTransitionName(imageView, transitionName)
                mImageView = imageView

                mView = mImageView
            } else {
                val imageViewer = itemView.findViewById<ImageViewer>(R.id.image_viewer)
                // Tags the viewer with its page position; the tag is cleared again when another
                // page becomes primary.
                imageViewer.setImageViewTag(position)
                ViewCompat.setTransitionName(imageViewer, transitionName)
                mImageViewer = imageViewer

                mView = imageViewer
            }
            // Updated only after the setup above, so the -1 check in setVideoSource still sees the
            // previous position.
            mLatestPrimaryItemPosition = position

            Log.d(LOG_TAG, "setPrimaryItem mLatestPrimaryItemPosition : $mLatestPrimaryItemPosition")
        }
    }

    fun onBackPressed() {
        // Forwards back presses to whichever cached image viewer and video player exist.
        mImageViewer?.onBackPressed()
        mVideoPlayer?.onBackPressed()
    }

    companion object {
        private const val LOG_TAG = "ImageVideoViewerAdapter"
    }
}
