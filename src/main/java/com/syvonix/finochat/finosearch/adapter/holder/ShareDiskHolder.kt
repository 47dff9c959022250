/*
 * Binds one shared-disk search result row by filling in the name, extension, size, last editor and
 * update time. It picks either a media thumbnail or a file-type icon according to the item's type.
 * Tapping the row opens the shared disk detail screen with the netdisk id and a flag derived from
 * the type and netdiskType.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.spaceFileListTsToString
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.ShareDiskSearchResult
import com.syvonix.finochat.finosearch.rest.NetDiskApi
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.utils.FileIcon
import org.jetbrains.anko.dip

class ShareDiskHolder(itemView: View) : BaseResultHolder(itemView) {
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // Unchecked cast: binding any other BaseSearchResult subtype throws ClassCastException, so
        // only share-disk results may be routed to this holder.
        val result = searchResult as ShareDiskSearchResult
        val info = result.info
        with(itemView) {
            // Drops only the last extension, so "report.v2.pdf" shows "report.v2", and a name with
            // no dot is kept whole.
            findViewById<TextView>(R.id.tv_name).text = info.fileName.substringBeforeLast(".")
            // The empty default makes a name without a dot yield an empty extension instead of the
            // whole name.
            val fileType = FileIcon.getFileType(info.fileName.substringAfterLast(".", ""))
            val thumbUrl = NetDiskApi.thumbnailUrl(info.netdiskId)
            // Images and videos show a thumbnail, other files show a file type icon
            when (info.type) {
                "m.image" -> {
                    // Image case: the media frame is shown, the play overlay is hidden and the
                    // thumbnail is loaded at 50dp square.
                    findViewById<ImageView>(R.id.iv_icon).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.fl_media).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
                    ImageLoaders.chatMsgLoader()
                        .loadChatMsgImage(
                            context,
                            thumbUrl,
                            findViewById<ImageView>(R.id.iv_media),
                            context.dip(50),
                            context.dip(50)
                        )
                }
                "m.video" -> {
                    findViewById<ImageView>(R.id.iv_icon).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.fl_media).visibility = View.VISIBLE
                    // Video case: same as the image case but with the play overlay visible.
                    findViewById<ImageView>(R.id.iv_play).visibility = View.VISIBLE
                    ImageLoaders.chatMsgLoader()
                        .loadChatMsgImage(
                            context,
                            thumbUrl,
                            findViewById<ImageView>(R.id.iv_media),
                            context.dip(50),
                            context.dip(50)
                        )
                }
                else -> {
                    // Every branch sets the visibility of all three views, so a recycled row never
                    // keeps the previous item's layout.
                    findViewById<ImageView>(R.id.iv_icon).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.fl_media).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_icon).let {
                        Glide.with(it.context)
                            .load(FileIcon.getShareFileIcon(fileType))
                            .into(it)
                    }
                }
            }
            // The same netdiskType value "1" also forces isPublishView to false in the click
            // handler below.
            findViewById<TextView>(R.id.tv_tag).visibility = if (info.netdiskType == "1") View.VISIBLE else View.GONE
            val fileSize = formatFileSize(info.size)
            // Uses the same empty default, so "a.pdf" shows "PDF" and "README" shows an empty
            // label.
            findViewById<TextView>(R.id.tv_file_type).text = info.fileName.substringAfterLast(".", "").toUpperCase()
            findViewById<TextView>(R.id.tv_file_size).text = fileSize.toUpperCase()
            // A null editor name gives an empty label rather than the text "null".
            findViewById<TextView>(R.id.tv_creator).text = info.updateUserName ?: ""
            val time = spaceFileListTsToString(itemView.context, info.updateTime)
            findViewById<TextView>(R.id.tv_date).text = time
            setOnClickListener {
                // isPublishView is true only for an image or video whose netdiskType is not "1": a
                // video with "2" gives true, and an image with "1" gives false.
                ARouter.getInstance().build("/finonetdisk/sharedDiskDetail")
                        .withString("EXTRA_NETDISK_ID", info.netdiskId)
                        .withBoolean("isPublishView", info.type in arrayOf("m.image", "m.video") && info.netdiskType != "1")
                        .navigation(context)
            }
        }
    }

}
