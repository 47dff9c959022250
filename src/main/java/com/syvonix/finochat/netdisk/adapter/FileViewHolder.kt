/*
 * Binds one SpaceFile to a file-list row. From the file's message type and flags it picks an icon
 * or thumbnail, a title, an extension-and-size line, a security badge and a sender-plus-time line.
 * The init block routes clicks to the adapter and reads adapterPosition when each click happens,
 * so FilesAdapter holds the selection set, the select mode and the callbacks. onBind reads
 * adapter.isSelectMode, isShowOption and selected, so these must be set before rows are bound.
 * setImage and setText only rewrite layout params, and onBind does not call them.
 */
package com.syvonix.finochat.netdisk.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.text.removeSuffix
import com.syvonix.finochat.components.text.spaceFileListTsToString
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochat.utils.MediaMetaDataUtils
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class FileViewHolder(
    adapter: FilesAdapter,
    itemView: View
): BaseViewHolder<SpaceFile>(adapter, itemView) {
    private val ivImage = itemView.findViewById<ImageView>(R.id.ivImage)!!
    private val ivPlay = itemView.findViewById<ImageView>(R.id.ivPlay)!!
    private val ivMore = itemView.findViewById<ImageView>(R.id.ivMore)!!
    private val cbSelected = itemView.findViewById<CheckBox>(R.id.ctvSelected)!!
    private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)!!
    private val tvDesc = itemView.findViewById<TextView>(R.id.tvDesc)!!
    private val ivSecurityWall = itemView.findViewById<ImageView>(R.id.ivSecurityWall)!!
    private val tvName = itemView.findViewById<TextView>(R.id.tvName)!!

    /**
     * Thumbnail edge in pixels, used both as the image view's size and as the target size passed
     * to the image loader.
     */
    private val dp90 = itemView.context.dip(90)


    init {
        // The options button and a long press both send the item at the holder's current position
        // to onMoreClick.
        ivMore.setOnClickListener {
            adapter.onMoreClick?.invoke(adapter.getItem(adapterPosition), adapterPosition)
        }
        itemView.setOnClickListener {
            // In select mode a tap only toggles the checkbox, and the listener below updates the
            // selection. Outside select mode the tap goes to onItemClick.
            if (adapter.isSelectMode) {
                cbSelected.toggle()
            } else {
                adapter.onItemClick?.invoke(adapter.getItem(adapterPosition), adapterPosition)
            }
        }
        // This also fires when onBind changes isChecked, so binding itself can add or remove the
        // position and call notifySelectedItemChanged. Selection is stored by position, not by
        // item.
        cbSelected.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                adapter.selected.add(adapterPosition)
            } else {
                adapter.selected.remove(adapterPosition)
            }
            adapter.notifySelectedItemChanged()
        }
        itemView.setOnLongClickListener {
            adapter.onMoreClick?.invoke(adapter.getItem(adapterPosition), adapterPosition)
            // Returning true consumes the long press, so no normal click follows it.
            return@setOnLongClickListener true
        }
    }

    /**
     * A drawable resource takes precedence over a URL. When both are null nothing is loaded and
     * the view keeps whatever it last showed.
     */
    private fun loadImage(iconRes: Int?, imageUrl: String?, isVideo: Boolean) {
        val context = ivImage.context
        // The play overlay is set before either branch, so it follows isVideo even when no image
        // loads.
        ivPlay.visibility = if (isVideo) View.VISIBLE else View.GONE
        if (iconRes != null) {
            Glide.with(ivImage).load(iconRes).into(ivImage)
        } else if (imageUrl != null) {
            val imageLoader = ImageLoaders.chatMsgLoader()
            imageLoader.loadChatMsgImage(context, imageUrl, ivImage, dp90, dp90)
        }
    }

    /**
     * Writes a square dp90 size into the existing layout params. It takes effect on the next
     * layout pass.
     */
    fun setImage() {
        ivImage.layoutParams.width = dp90
        ivImage.layoutParams.height = dp90
    }
    /**
     * Text rows drop the image and lay tvTitle at the top with tvDesc below it.
     */
    fun setText() {
        ivImage.visibility = View.GONE
        // Both casts require tvDesc and tvTitle to have RelativeLayout params, or they throw
        // ClassCastException.
        val lp : ViewGroup.MarginLayoutParams = tvDesc.layoutParams as ViewGroup.MarginLayoutParams
        lp.leftMargin = 0
        val lp2 : RelativeLayout.LayoutParams =  tvTitle.layoutParams as  RelativeLayout.LayoutParams
        lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // Drops the title's ABOVE rule so that only the top alignment places it.
        lp2.removeRule(RelativeLayout.ABOVE)
        val lp3 : RelativeLayout.LayoutParams =  tvDesc.layoutParams as  RelativeLayout.LayoutParams
        lp3.addRule(RelativeLayout.BELOW, R.id.tvTitle)
    }

    override fun onBind(data: SpaceFile, position: Int) {
        // The checkbox shows only in select mode. The options button shows only outside select
        // mode, and only when isShowOption is set.
        cbSelected.visibility = if (adapter.isSelectMode) View.VISIBLE else View.GONE
        ivMore.visibility = if (!adapter.isSelectMode && adapter.isShowOption) View.VISIBLE else View.GONE
        // The checked state comes from the adapter's position set because this holder is reused
        // for other positions.
        cbSelected.isChecked = adapter.selected.contains(position)

        // An empty from, with the logged-in user as operator, names the current user. Otherwise
        // from is looked up in the store, falling back to the fc_zone string when no user is
        // found. Both branches need a current session.
        val name = if (data.from == "" && FinoChatClient.getInstance().accountManager().loginUserId() == data.operator) {
            ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getUser(FinoChatClient.getInstance().accountManager().loginUserId()).displayname
        } else {
            ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getUser(data.from)?.displayname ?: tvName.context.getString(R.string.fc_zone)
        }

        val title: String?
        var ext: String? = null
        var image: Int? = null
        var size : String? = null
        var url: String? = null
        val message = data.message
        // Each message type sets either a drawable (image) or a URL (url), plus ext and size.
        // Location rows get only an icon, and an unmatched type leaves all of these null.
        when (message) {
            is AudioMessage -> {
                ext = message.body?.getFileExt()?.toUpperCase()
                image = R.drawable.sdk_file_voice
                // A missing size is formatted as 0.
                size = formatFileSize(message.info.size ?: 0)
            }
            is FileMessage -> {
                ext = message.body?.getFileExt()?.toUpperCase()
                image = FileIcon.getFileIcon(message.body?.getFileExt() ?: "")
                size = formatFileSize(message.info.size ?: 0)
            }
            is ImageMessage -> {
                if (data.securityWall == null)
                    // An image without a security wall is thumbnailed by its netdisk ID, while a
                    // video below goes through downloadUrl with its thumbnailUrl. Either one
                    // behind a wall gets a file icon instead.
                    url = NetDiskApi.thumbnailUrl(data.netdiskID)
                else
                    image = FileIcon.getFileIcon(message.body?.getFileExt() ?: "")
                ext = message.body?.getFileExt()?.toUpperCase()
                size = formatFileSize(message.info?.size ?: 0)

            }
            is VideoMessage -> {
                if (data.securityWall == null)
                    url = NetDiskApi.downloadUrl(message.thumbnailUrl ?: "")
                else
                    image = FileIcon.getFileIcon(message.body?.getFileExt() ?: "")
                ext = message.body?.getFileExt()?.toUpperCase()
                size = formatFileSize(message.info?.size ?: 0)
            }
            is LocationMessage -> image = R.drawable.sdk_file_position
            is UrlMessage -> {
                // A link preview uses its image URL only when that URL is non-blank.
                if (!message.info.image.isNullOrBlank())
                    url = message.info.image
                else
                    image = R.drawable.sdk_file_link
            }
        }

        when {
            // Audio files show their duration instead of a title
            (message as? FileMessage)?.info?.mimetype?.startsWith("audio/") == true -> {
                tvTitle.text = MediaMetaDataUtils.formatDuration(
                    (message as FileMessage).info.duration ?: 0
                )
            }
            else -> {
                // A blank ext gives an empty suffix. An ext of PDF gives .PDF, which is removed
                // from the end of the display title.
                val suffix = if (ext.isNullOrBlank()) "" else ".$ext"
                title = message?.displayTitle?.removeSuffix(suffix, true)
                tvTitle.text = title
                // Text items may take up to three title lines, and all others take one.
                tvTitle.maxLines = if (data.isText) 3 else 1
            }
        }

        // The play overlay depends on data.type being m.video, not on the message class.
        loadImage(image, url, data.type == "m.video")
        // Joins ext and size with two spaces and skips nulls, so with both null the text is empty.
        tvDesc.text = listOfNotNull(ext, size).joinToString("  ")

        // A security wall takes precedence over traceable. The final GONE clears the badge a
        // reused row may still show.
        if (data.securityWall != null) {
            ivSecurityWall.visibility = View.VISIBLE
            ivSecurityWall.setImageResource(R.drawable.sdk_file_ic_confidentiality)
        } else if (data.traceable == true) {
            ivSecurityWall.visibility = View.VISIBLE
            ivSecurityWall.setImageResource(R.drawable.sdk_file_ic_monitor)
        } else {
            ivSecurityWall.visibility = View.GONE
        }

        // Three spaces separate the sender name from the formatted timestamp.
        tvName.text = "$name   ${spaceFileListTsToString(tvDesc.context, data.timestamp)}"
    }
}
