/*
 * Shows an image or video chat message as a bubble thumbnail: onBind picks the URL and encrypted
 * file info from the message, then hands them to loadImage. loadImage sizes the view through
 * resize and its three helpers, then loads either through the media cache, when encrypted file
 * info is present, or through the chat image loader. When the current user sent the event, onBind
 * passes the original URL to showUpload, and refreshUploadViews then switches between the play
 * icon and the circular progress as upload stats arrive.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.Point
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.syvonix.finochat.modules.custom.Arrow
import com.syvonix.finochat.modules.custom.BubbleImageView
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.finochatmessage.R
import com.syvonix.utility.views.CircleProgressView
import com.google.gson.JsonElement
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class ImageVideoViewHolder(itemView: View) : ProgressViewHolder(itemView) {

    private val imageView = itemView.findViewById<BubbleImageView>(R.id.msg_image)
    private val icPlay = itemView.findViewById<ImageView>(R.id.ic_play)
    private val shape = itemView.findViewById<View>(R.id.shape)
    private val durationText = itemView.findViewById<TextView>(R.id.durationText)

    init {
        // The inherited progressLayout is assigned the circular progress view here, and
        // refreshUploadViews later casts it back to CircleProgressView to set the percentage.
        progressLayout = itemView.findViewById<CircleProgressView>(R.id.progress_bar)
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)

        val event = row.event
        // The transition name includes the event id, so each row's image view gets a distinct
        // shared-element name.
        ViewCompat.setTransitionName(
            imageView,
            mContext.getString(R.string.share_element_transition_name_with_event_id, event.eventId)
        )
        // rowType 1: image
        if (rowType == 1) {
            icPlay.visibility = View.GONE
            shape.visibility = View.GONE
            durationText.visibility = View.GONE
            val message = message as ImageMessage
            var url: String? = null
            var file: EncryptedFileInfo? = null
            // A non-blank thumbnail URL is used together with the thumbnail's encrypted file;
            // otherwise the original URL is used with the main file info, so the URL and its
            // decryption info always come from the same source.
            if (message.thumbnailUrl.isNullOrBlank()) {
                url = message.oUrl
                file = message.file
            } else {
                url = message.thumbnailUrl
                file = message.info?.thumbnail_file
            }
            val (alphaUrl, alphaFile) = Pair(url, file)
            val msgWidth = message.info?.w
            val msgHeight = message.info?.h
            val msgThumbnailImageMimeType = message.info?.thumbnailInfo?.mimetype
            val msgImageMimeType = message.info?.mimetype
            val msgImageRotation = message.info?.rotation ?: 0
            val msgImageOrientation = message.info?.orientation ?: 0
            // The MIME type falls back from the thumbnail's type to the image's type and then to
            // image/jpeg; a missing rotation or orientation becomes 0.
            loadImage(
                alphaUrl,
                alphaFile,
                msgWidth,
                msgHeight,
                msgThumbnailImageMimeType ?: msgImageMimeType ?: "image/jpeg",
                msgImageRotation,
                msgImageOrientation,
                rowType
            )

            if (isSender(row.event)) {
                showUpload(row.event, message.oUrl)
            }
        } else {
            // Any rowType other than 1 takes this branch and is treated as a video message.
            icPlay.visibility = View.VISIBLE
            shape.visibility = View.VISIBLE
            durationText.visibility = View.VISIBLE
            val message = message as VideoMessage
            val duration = message.info?.duration ?: 0L
            durationText.text = MediaMetaDataUtils.formatDuration(duration)
            // Unlike the image branch, this uses isNullOrEmpty, so a blank but non-empty thumbnail
            // URL is still used. Without a thumbnail, the video URL is loaded with no encrypted
            // info, so it always goes through the image loader path.
            if (message.thumbnailUrl.isNullOrEmpty()) {
                loadImage(
                    message.url,
                    null,
                    message.info?.w,
                    message.info?.h,
                    message.info?.thumbnail_info?.mimetype ?: "image/jpeg",
                    rowType = rowType
                )
            } else {
                loadImage(
                    message.thumbnailUrl,
                    message.info?.thumbnail_file,
                    message.info?.w,
                    message.info?.h,
                    message.info?.thumbnail_info?.mimetype ?: "image/jpeg",
                    rowType = rowType
                )
            }
            if (isSender(row.event)) {
                showUpload(row.event, message.oUrl)
            }
        }

    }

    private fun loadImage(
        thumbnailUrl: String?, thumbEncryptedFileInfo: EncryptedFileInfo?, msgWidth: Int?, msgHeight: Int?,
        mimeType: String? = "image/jpeg", rotation: Int = 0, orientation: Int = 1,
        rowType: Int
    ) {
        // A width or height of 0 is treated as unknown and replaced by 100dp, which keeps the
        // ratios in resize from dividing by zero.
        val width = if (msgWidth == 0) null else msgWidth
        val height = if (msgHeight == 0) null else msgHeight
        val targetSize = resize(width ?: mContext.dip(100), height ?: mContext.dip(100))

        // 视频第一帧的宽度样式单独处理 (rowType 5: video)
        if (rowType == 5) {
            // The shape view's width is matched to the computed thumbnail width, but only when its
            // params are MarginLayoutParams.
            val params = shape.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.width = targetSize.x
            }
        }

        // These public fields record the source last passed to loadImage.
        this.thumbnailUrl = thumbnailUrl
        this.thumbEncryptedFileInfo = thumbEncryptedFileInfo
        if (thumbEncryptedFileInfo != null) {
            // Uses the first entry of the stored credentials list; indexing an empty list throws.
            val config = ServiceFactory.getInstance().sessionManager.loginStorage.credentialsList[0]
            val downloadId = mMediasCache.loadBitmap(
                config, imageView,
                thumbnailUrl, rotation, orientation, mimeType, thumbEncryptedFileInfo
            )

            // When the cache reports a negative progress for this download id, the method returns
            // without registering an error listener.
            if (mMediasCache.getProgressValueForDownloadId(downloadId) < 0) {
                return
            }
            mMediasCache.addDownloadListener(downloadId, object : MXMediaDownloadListener() {
                override fun onDownloadError(id: String?, jsonElement: JsonElement?) {

                    // Comparing the view's tag with the download id stops a late error from
                    // replacing whatever the view shows if its tag has changed since this load
                    // started.
                    if (imageView.tag == downloadId) {
                        imageView.setImageResource(R.drawable.loading_fail)
                    }
                }
            })
        } else {
            // TextUtils.equals accepts null, so a null MIME type simply takes the static-image
            // path.
            if (TextUtils.equals(mimeType, "image/gif")) {
                ImageLoaders.chatMsgLoader().loadChatMsgGif(mContext, thumbnailUrl, imageView,
                    targetSize.x, targetSize.y
                )
            } else {
                ImageLoaders.chatMsgLoader().loadChatMsgImage(mContext, thumbnailUrl, imageView,
                    targetSize.x, targetSize.y
                )
            }
        }
    }

    override fun setMsgBubble(row: MessageRow, message: Message) {
        // A sent message gets its bubble arrow on the right, a received one on the left.
        imageView.arrowPosition = if (isSender(row.event)) Arrow.RIGHT else Arrow.LEFT
    }

    /**
     * Picks a sizing rule by aspect ratio and writes the result into the image view's layout
     * params. Examples at 1x density: 600x100 goes to moreThan3, giving 140x23. 200x100 goes to
     * lessThan3, giving 140x70. For 100x400, moreThan3(400,100) gives 140x35, swapped to 35x140.
     */
    private fun resize(w: Int, h: Int): Point = (if (w == h) {
        sameScale(w)
    } else if (w >= h * 3) { // 宽图
        moreThan3(w, h)
    } else {
        val scale = w.toFloat() / h
        // Ratios strictly between 1 and 3 take the landscape rule; a ratio of exactly 3 was
        // already caught by the wide branch above.
        if (scale > 1f && scale < 3f) {
            lessThan3(w, h)
        } else if (h >= w * 3) {  // 高图
            // Tall images reuse the landscape helpers with the arguments reversed, then swap x and
            // y, so the height is the side clamped to 140dp.
            moreThan3(h, w).apply { x = y.also { y = x } }
        } else {
            lessThan3(h, w).apply { x = y.also { y = x } }
        }
    }).apply {
        val layoutParams =
            imageView.layoutParams
        layoutParams.width = x
        layoutParams.height = y
        imageView.requestLayout()
    }

    private fun resizeImage(width: Int, height: Int): Point {
        val maxWidth = mAdapter.getMaxThumbnailWith()
        val maxHeight = mAdapter.getMaxThumbnailHeight()
        val minSize = mContext.dip(48)
        val baseSize = mContext.dip(134)
        val w = width.toFloat()
        val h = height.toFloat()
        val maxScale = if (w / h > maxWidth.toFloat() / maxHeight) maxWidth / w else maxHeight / h
        val scale = (if (width > height) baseSize / w else baseSize / h).coerceAtLeast(1f).coerceAtMost(maxScale)
        val point = Point((w * scale).toInt(), (h * scale).toInt())
        point.x = minSize.coerceAtLeast(point.x)
        point.y = minSize.coerceAtLeast(point.y)
        val layoutParams = imageView.layoutParams
        layoutParams.width = point.x
        layoutParams.height = point.y
        imageView.requestLayout()
        return point
    }

    /**
     * sample:
     *  width / height < 3
     *
     *  设置宽为 140dp, 高为 140 * (height / width)
     *  即等比缩放
     *
     *  最小设置为 52dp
     *  x: 140dp max, 52dp min
     */
    private fun lessThan3(width: Int, height: Int): Point {
        // Clamps the width into [52dp, 140dp] and scales the height by the same factor. At 1x,
        // 40x20 becomes 52x26.
        val w = (itemView.context.dip(52)).coerceAtLeast(width.coerceAtMost(itemView.context.dip(140)))
        return Point(w, ((height * w).toFloat() / width).toInt())
    }

    /**
     * sample:
     *  width / height >= 3
     *
     * 设置宽为 140dp, 高为 140 * (height / width)
     * */
    private fun moreThan3(width: Int, height: Int): Point {
        val minWidth = itemView.context.dip(52)
        val maxWidth = itemView.context.dip(140)
        var w = 0
        var h = 0
        // A width above 140dp is scaled down to exactly 140dp. Otherwise the width is clamped up
        // to at least 52dp, and the height follows the aspect ratio in either case.
        if (width > maxWidth) {
            w = maxWidth
            h = (w.toFloat() / width * height).toInt()
        } else {
            val fixedWidth = (minWidth).coerceAtLeast(width.coerceAtMost(maxWidth))
            w = fixedWidth
            h = ((height * fixedWidth).toFloat() / width).toInt()
        }
        return Point(w, h)
    }

    /**
     * sample:
     *  width == height
     */
    private fun sameScale(width: Int): Point {
        val minWidth = itemView.context.dip(52)
        val maxWidth = itemView.context.dip(140)
        // Square images below 140dp keep their size but never go below 52dp (30 becomes 52 at 1x);
        // larger ones are capped at 140dp.
        val w = if (width < maxWidth) minWidth.coerceAtLeast(width) else maxWidth
        return Point(w, w)
    }

    var thumbnailUrl: String? = null
    var thumbEncryptedFileInfo: EncryptedFileInfo? = null

    override fun refreshUploadViews(event: Event, stats: IMXMediaUploadListener.UploadStats?) {
        super.refreshUploadViews(event, stats)

        // Null stats restore the play icon, but only for rowType 5. Any non-null stats hide it and
        // set the progress fraction, for example mProgress 45 becomes 0.45.
        if (stats == null) {
            if (rowType == 5) {
                icPlay.visibility = View.VISIBLE
            }
        } else {
            icPlay.visibility = View.GONE
            (progressLayout as? CircleProgressView)?.apply {
                val percentage = stats.mProgress / 100f
                setPercentage(percentage)
            }
        }
    }

}
