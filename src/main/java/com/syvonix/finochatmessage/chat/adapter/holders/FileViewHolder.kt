/*
 * Shows a media message as a file bubble with its name, formatted size, an icon chosen by file
 * extension, and a security-wall row. The cover ProgressBar is the progress layout handed to
 * ProgressViewHolder, and it is drawn with an arc clip drawable. Each bind resets its progress to
 * 0. The upload and download refresh callbacks then move it forward. onBind starts upload tracking
 * only for the sender's own events, and download tracking whenever the file is not already stored
 * locally.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.modules.custom.Arrow
import com.syvonix.finochat.modules.custom.BubbleRelativeLayout
import com.syvonix.finochat.modules.custom.ClipArcDrawable
import com.syvonix.finochat.repository.matrix.size
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

class FileViewHolder(itemView: View) : ProgressViewHolder(itemView) {
    private val bubbleView = msgContentView as BubbleRelativeLayout
    private val fileType = itemView.findViewById<ImageView>(R.id.iv_file_type)
    private val fileName = itemView.findViewById<TextView>(R.id.msg_file_name)
    private val fileSize = itemView.findViewById<TextView>(R.id.msg_file_size)
    private val cover: ProgressBar = itemView.findViewById(R.id.cover)
    private val security = listOf<View>(
            itemView.findViewById(R.id.divider),
            itemView.findViewById(R.id.ivSecurity),
            itemView.findViewById(R.id.tvSecurity)
    )

    init {
        // Set once at construction, so the base class's progress handling and the refresh
        // overrides below both drive the same cover view.
        progressLayout = cover

        cover.progressDrawable = ClipArcDrawable(cornerRadius = mContext.dip(2))
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val mediaMsg = message as MediaMessage
        fileName.text = mediaMsg.body
        // A missing size is shown as formatFileSize(0) rather than left blank.
        fileSize.text = formatFileSize(mediaMsg.size ?: 0)
        // A body with no extension passes an empty string, so FileIcon picks the icon for that
        // case.
        fileType.setImageResource(FileIcon.getFileIcon(getFileExt(mediaMsg.body) ?: ""))
        itemView.findViewById<TextView>(R.id.tvSecurity).text = SecurityWallReplace.replace("保密墙开启")
        // Flag 2 marks a message shown behind the security wall
        val mIsSecurityWall = mediaMsg.hasFlag(2)
        // Both branches set visibility because holders are reused: a row bound without the flag
        // must hide views a previous flagged row showed.
        security.forEach {
            if (mIsSecurityWall)
                it.visibility = View.VISIBLE
            else
                it.visibility = View.GONE
        }
        (fileType.layoutParams as RelativeLayout.LayoutParams).let {
            // The bottom margin is 0dp when the security row is visible and 10dp otherwise; the
            // size text below gets the same rule.
            it.bottomMargin = mContext.dip(if (mIsSecurityWall) 0 else 10)
        }

        (fileSize.layoutParams as RelativeLayout.LayoutParams).let {
            it.bottomMargin = mContext.dip(if (mIsSecurityWall) 0 else 10)
        }
        // Reset before tracking starts so a reused holder does not show the previous row's
        // progress until the first callback arrives.
        cover.progress = 0

        if (isSender(row.event)) {
            showUpload(row.event, mediaMsg.oUrl)
        }

        // This check runs after showUpload, so a sender's file that is already stored hides the
        // cover even while upload tracking was just set up.
        if (isFileDownloaded(mediaMsg.oUrl, mediaMsg.mimeType)) {
            cover.visibility = View.GONE
        } else {
            showDownload(row.event, mediaMsg.oUrl)
            cover.visibility = View.VISIBLE
        }
    }

    override fun refreshDownloadViews(event: Event, stats: IMXMediaDownloadListener.DownloadStats?) {
        super.refreshDownloadViews(event, stats)
        // Null stats means no transfer information, which shows as 0 progress.
        cover.progress = stats?.mProgress ?: 0
    }

    override fun refreshUploadViews(event: Event, stats: IMXMediaUploadListener.UploadStats?) {
        super.refreshUploadViews(event, stats)
        cover.progress = stats?.mProgress ?: 0
    }

    /**
     * super is not called here. The arrow points right for the user's own messages and left for
     * others, and all padding is cleared.
     */
    override fun setMsgBubble(row: MessageRow, message: Message) {
        val isSender = isSender(row.event)
        bubbleView.arrowPosition = if (isSender) Arrow.RIGHT else Arrow.LEFT
        bubbleView.setPadding(0, 0, 0, 0)
    }
}
