/*
 * Shows an image or video message as a tappable thumbnail in a chat list. onBind runs for each
 * row: it hides the row when the event has no server timestamp and shows a lock icon when the
 * message carries flag 2. Otherwise it picks a thumbnail source and passes it to loadImage.
 * loadImage sends encrypted files through the session's media cache and plain URLs through the
 * chat image loader. After any thumbnail branch, onBind subscribes a throttled click handler that
 * passes the view and model back to the caller.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.annotation.SuppressLint
import android.media.ExifInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.BaseImageAndVideoModel
import com.syvonix.finochatmessage.model.ImageAndVideoMediaModel
import com.google.gson.JsonElement
import com.jakewharton.rxbinding2.view.RxView
import com.makeramen.roundedimageview.RoundedImageView
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

class ImageAndVideoMediaViewHolder(itemView: View) : BaseImageAndVideoViewHolder(itemView) {

    private val rlRoot: FrameLayout = itemView.findViewById(R.id.flRoot)
    private val ivImage: RoundedImageView = itemView.findViewById(R.id.ivImage)
    private val ivEncryption: ImageView = itemView.findViewById(R.id.ivEncryption)
    private val ivVideo: ImageView = itemView.findViewById(R.id.ivVideo)

    /**
     * Width and height are accepted but not used here. When info is non-null, the file is
     * encrypted and goes through the session media cache; otherwise the URL is loaded directly.
     */
    private fun loadImage(url: String?, info: EncryptedFileInfo?,
                          width: Int?, height: Int?,
                          mimetype: String? = "image/jpeg",
                          rotation: Int = 0,
                          orientation: Int = ExifInterface.ORIENTATION_NORMAL) {

        val context = ivImage.context
        if (info != null) {
            val mediaCache = ServiceFactory.getInstance()
                    .sessionManager
                    .mediaCache

            // Expects at least one stored credential, because only index 0 is read.
            val cnf = ServiceFactory.getInstance().sessionManager.loginStorage.credentialsList[0]
            val downloadId = mediaCache.loadBitmap(
                    cnf,
                    ivImage, url, rotation, orientation, mimetype, info)
            // When the cache reports a negative progress for this download id, the method returns
            // without registering an error listener.
            if (mediaCache.getProgressValueForDownloadId(downloadId) < 0) {
                return
            }

            mediaCache.addDownloadListener(downloadId, object : MXMediaDownloadListener() {

                override fun onDownloadError(failedDownloadId: String?, jsonElement: JsonElement?) {
                    // The failure drawable is set only if the view's tag still equals this
                    // download id. This keeps a late error from an earlier bind off a view that
                    // now shows another row.
                    if (ivImage.tag == downloadId) {
                        ivImage.setImageResource(R.drawable.loading_fail)
                    }
                }
            })

        } else {
            // Plain images are requested at a fixed 80dp square, whatever the message's own
            // dimensions.
            val size = context.dip(80)
            ImageLoaders.chatMsgLoader()
                    .loadChatMsgImage(context, url, ivImage, size, size)
        }
    }

    @SuppressLint("CheckResult")
    override fun onBind(
            model: BaseImageAndVideoModel, onClick: ((View, BaseImageAndVideoModel) -> Unit)?
    ) {

        // return@run skips the whole block for models that are not ImageAndVideoMediaModel, so
        // such rows get no content and no click handler.
        run {

            if (model !is ImageAndVideoMediaModel) {
                return@run
            }

            val event = model.data
            // Gives each row a transition name built from its event id, so a shared-element
            // transition can match this view.
            ViewCompat.setTransitionName(itemView, itemView.context.getString(R.string.share_element_transition_name_with_event_id, event.eventId))

            val originServerTs = event.originServerTs
            // A zero server timestamp hides the content and clears the click listener. The plain
            // return leaves onBind, so the click subscription below is never made for this row.
            if (originServerTs == 0L) {
                rlRoot.visibility = View.INVISIBLE
                itemView.setOnClickListener(null)
                return
            } else {
                rlRoot.visibility = View.VISIBLE
            }

            val message = JsonUtils.toMessage(event.content)
            // Flagged messages show only the lock icon. The image stays INVISIBLE rather than
            // GONE, so it still takes up its space.
            if (message.hasFlag(2)) {
                ivEncryption.visibility = View.VISIBLE
                ivImage.visibility = View.INVISIBLE
                ivVideo.visibility = View.GONE
            } else {
                ivEncryption.visibility = View.GONE
                ivImage.visibility = View.VISIBLE

                val msgtype = message.msgtype
                if (msgtype == Message.MSGTYPE_IMAGE) {
                    ivVideo.visibility = View.GONE
                    val message = message as ImageMessage
                    val info = message.info
                    val url: String?
                    val file: EncryptedFileInfo?

                    if (message.thumbnailUrl != null) {
                        url = message.thumbnailUrl
                        file = info?.thumbnail_file
                    } else {
                        url = message.url
                        file = message.file
                    }

                    val width = info?.w
                    val height = info?.h
                    // The mime type always comes from the thumbnail info when present, even when
                    // the full image URL was chosen, and defaults to image/jpeg.
                    val mimeType = info?.thumbnailInfo?.mimetype ?: "image/jpeg"
                    val rotation = info?.rotation ?: 0
                    val orientation = info?.orientation ?: 0

                    loadImage(url, file, width, height, mimeType, rotation, orientation)
                } else if (msgtype == Message.MSGTYPE_VIDEO) {
                    ivVideo.visibility = View.VISIBLE
                    val message = message as VideoMessage
                    val url = message.thumbnailUrl
                    val info = message.info
                    val file = info?.thumbnail_file
                    val width = info?.w
                    val height = info?.h
                    val mimeType = info?.thumbnail_info?.mimetype ?: "image/jpeg"

                    // Video thumbnails are always loaded with no rotation and normal orientation.
                    loadImage(url, file, width, height, mimeType, 0, ExifInterface.ORIENTATION_NORMAL)
                }
            }

            RxView.clicks(itemView)
                    .throttleFirst(2, TimeUnit.SECONDS)
                    .subscribe{
                        onClick?.invoke(itemView, model)
                    }
        }
    }


}
