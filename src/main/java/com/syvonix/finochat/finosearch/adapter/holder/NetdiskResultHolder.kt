/*
 * Binds one netdisk search result into a search row. onBind picks an icon resource, a thumbnail
 * link, a size text and an upper-case extension from the message subtype. It then either switches
 * the row to a text-only layout through setText or shows an image through loadImage. setText edits
 * the live layout params in place, so titleParams and descParams hold copies taken when the holder
 * is built, and every non-text bind puts them back. Clicking the row opens the space detail route
 * with the space file as a parcelable.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.text.removeSuffix
import com.syvonix.finochat.components.text.spaceFileListTsToString
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.NetdiskSearchResult
import com.syvonix.finochat.finosearch.rest.NetDiskApi
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.repository.image.loader.implement.GlideUriCache
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class NetdiskResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val ivImage: ImageView = itemView.findViewById<ImageView>(R.id.ivImage)!!
    private val ivPlay: ImageView = itemView.findViewById<ImageView>(R.id.ivPlay)!!
    private val tvTitle: TextView = itemView.findViewById<TextView>(R.id.tvTitle)!!
    private val tvDesc: TextView = itemView.findViewById<TextView>(R.id.tvDesc)!!
    private val ivSecurityWall: ImageView = itemView.findViewById<ImageView>(R.id.ivSecurityWall)!!
    private val tvName: TextView = itemView.findViewById<TextView>(R.id.tvName)!!

    /**
     * 90dp in pixels, used as the square override size when a thumbnail is decoded in loadImage.
     */
    private val dp90 = itemView.context.dip(90)
    private val dp40 = itemView.context.dip(40)
    private val mOptions = BitmapTransitionOptions.withCrossFade()
    /**
     * Copies of the params as first set on the views; onBind copies these again so later edits
     * never touch the saved ones.
     */
    private val titleParams = RelativeLayout.LayoutParams(tvTitle.layoutParams as RelativeLayout.LayoutParams)
    private val descParams = RelativeLayout.LayoutParams(tvDesc.layoutParams as RelativeLayout.LayoutParams)

    /**
     * A non-null resId is loaded and the url is ignored; isVideo only toggles the play overlay,
     * whichever source is used.
     */
    private fun loadImage(resId: Int?, url: String?, isVideo: Boolean) {
        val context = ivImage.context
        ivPlay.visibility = if (isVideo) View.VISIBLE else View.GONE
        if (resId != null) {
            Glide.with(ivImage).load(resId).into(ivImage)
        } else if (url != null) {
            // Thumbnails are decoded at dp90 by dp90 and show loading_fail if loading fails.
            val options = ImageOptions.chatMsgOptions.override(dp90, dp90)
            // local files are loaded as they are, other urls go through GlideUriCache
            val model: Any = if (!url.startsWith("file://")) GlideUriCache(url) else url
            Glide.with(context).asBitmap()
                .load(model)
                .apply(options.error(R.drawable.loading_fail))
                .transition(mOptions)
                .into(ivImage)
        }
    }

    /**
     * Turns the row into the text layout: hides both images, clears the description's left margin,
     * pins the title to the top and puts the description below it. These changes stay on the
     * recycled view until a later non-text bind installs the saved params.
     */
    private fun setText() {
        ivImage.visibility = View.GONE
        ivPlay.visibility = View.GONE
        (tvDesc.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 0
        (tvTitle.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            removeRule(RelativeLayout.ABOVE)
        }
        (tvDesc.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.tvTitle)
    }

    @SuppressLint("SetTextI18n")
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        val netdiskSearchResult = searchResult as NetdiskSearchResult
        val spaceFile = netdiskSearchResult.spaceFile
        // Sender name comes from the current session's store; an unknown user falls back to the
        // fixed label, and the !! throws if there is no current session.
        val nickName = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
            .getDataHandler().store.getUser(spaceFile.from)?.displayname ?: "空间"
        val message = spaceFile.message

        var iconRes: Int? = null
        var imgThumbnailLink: String? = null
        var sizeText: String? = null
        var suffixName: String? = null

        // Each branch fills only what that type has. LocationMessage sets just the icon, and any
        // other message type leaves all four values null, so the description ends up empty.
        when (message) {
            is AudioMessage -> {
                suffixName = getFileExt(message.body)?.toUpperCase()
                iconRes = R.drawable.sdk_file_voice
                sizeText = formatFileSize(message.info.size ?: 0L)
            }
            is FileMessage -> {
                suffixName = getFileExt(message.body)?.toUpperCase()
                iconRes = FileIcon.getFileIcon(getFileExt(message.body) ?: "")
                sizeText = formatFileSize(message.info.size ?: 0L)
            }
            is ImageMessage -> {
                // Without a security wall the thumbnail is requested by netdiskID; with one, only
                // a generic icon picked by file extension is shown.
                if (spaceFile.securityWall == null) {
                    imgThumbnailLink = NetDiskApi.thumbnailUrl(spaceFile.netdiskID)
                } else {
                    iconRes = FileIcon.getFileIcon(getFileExt(message.body) ?: "")
                }
                suffixName = getFileExt(message.body)?.toUpperCase()
                sizeText = formatFileSize(message.info?.size ?: 0L)
            }
            is VideoMessage -> {
                if (spaceFile.securityWall == null) {
                    // The video thumbnail link is built from the message's own thumbnail url, with
                    // an empty string passed when that url is null.
                    imgThumbnailLink = NetDiskApi.downloadUrl(message.thumbnailUrl ?: "")
                } else {
                    iconRes = FileIcon.getFileIcon(getFileExt(message.body) ?: "")
                }
                suffixName = getFileExt(message.body)?.toUpperCase()
                sizeText = formatFileSize(message.info?.size ?: 0L)
            }
            is LocationMessage -> {
                iconRes = R.drawable.sdk_file_position
            }
            is UrlMessage -> {
                // A null or blank preview image falls back to the link icon.
                if (!message.info.image.isNullOrBlank()) {
                    imgThumbnailLink = message.info.image
                } else {
                    iconRes = R.drawable.sdk_file_link
                }
            }
        }

        if (spaceFile.isText) {
            setText()
        } else {
            ivImage.visibility = View.VISIBLE
            // New copies of the saved params undo any rule changes setText made when this recycled
            // view held a text item.
            tvTitle.layoutParams = RelativeLayout.LayoutParams(titleParams)
            tvDesc.layoutParams = RelativeLayout.LayoutParams(descParams)
            // The play overlay follows spaceFile.type, not the message class.
            loadImage(iconRes, imgThumbnailLink, spaceFile.type == "m.video")
        }

        // Example: if getFileExt returns pdf for report.pdf, suffixName is PDF and suffixWithDot
        // is .PDF, which is then removed from the title. A blank extension removes an empty
        // suffix.
        val suffixWithDot = if (!suffixName.isNullOrBlank()) ".$suffixName" else ""
        tvTitle.text = (message?.displayTitle)?.removeSuffix(suffixWithDot, true)
        tvTitle.maxLines = if (spaceFile.isText) 3 else 1

        // Null parts are skipped, so the description reads like "PDF  1.2 MB", shows just one
        // part, or is empty.
        tvDesc.text = listOfNotNull(suffixName, sizeText).joinToString("  ")
        ivSecurityWall.visibility = if (spaceFile.securityWall != null) View.VISIBLE else View.GONE
        tvName.text = "$nickName   ${spaceFileListTsToString(tvDesc.context, spaceFile.timestamp)}"

        // The listener is replaced on every bind, so it always captures the spaceFile of the row
        // now shown.
        itemView.setOnClickListener {
            ARouter.getInstance()
                .build("/finonetdisk/spacedetail")
                .withParcelable("EXTRA_DATA_OBJ", spaceFile)
                .withString("EXTRA_GROUP_NAME", null)//群名称
                .withBoolean("EXTRA_IS_GROUP", false)
                .navigation(itemView.context)
        }
    }
}
