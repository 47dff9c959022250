/*
 * Binds one file search result row. It parses the event content as a file message to fill the
 * title, type and size, then shows the sender name, the time, an optional month header and a lock
 * icon when the message flag is set. Tapping the row hides the keyboard, builds a MediaViewerData
 * from the same content and opens SecurityViewerActivity. The room id, the security flag and the
 * combined watermark setting go along as extras.
 */
package com.syvonix.finochatmessage.search.adapter.holder

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.repository.matrix.MessageFlag
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isWaterMark
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity
import com.syvonix.utility.utils.hideSoftInput
import org.jetbrains.anko.startActivity
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

class FileResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val avatar = itemView.findViewById<ImageView>(R.id.image)
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val description = itemView.findViewById<TextView>(R.id.description)
    private val lock = itemView.findViewById<ImageView>(R.id.lock)
    private val month = itemView.findViewById<TextView>(R.id.month)
    private val name = itemView.findViewById<TextView>(R.id.name)
    private val date = itemView.findViewById<TextView>(R.id.date)

    @SuppressLint("SetTextI18n")
    override fun onBind(event: Event, header: String?) {
        val message = JsonUtils.toFileMessage(event.content)
        title.text = message.body
        // The extension is the text after the last dot, or empty when the body has none; for
        // example, report.final.pdf gives pdf.
        val fileType = FileIcon.getFileType(message.body.substringAfterLast(".", ""))
        val fileSize = formatFileSize(message.info.size)
        description.text = "$fileType  $fileSize".toUpperCase()
        Glide.with(avatar.context).load(FileIcon.getFileIcon(fileType)).into(avatar)
        // The sender id is asserted non-null, but the returned name may be null, which leaves the
        // name view blank.
        val sender = getUserName(event.sender!!)
        val date = summaryTsToString(itemView.context, event.originServerTs)
        name.text = sender
        this.date.text = date
        // A null or empty header hides the month label, so the row shows no section title.
        if (header.isNullOrEmpty()) {
            month.visibility = View.GONE
        } else {
            month.visibility = View.VISIBLE
            month.text = header
        }
        // A missing content object, an absent flag field or a non-numeric value throws here, so
        // flag becomes null instead of ending the bind.
        val flag = try {
            event.content!!.asJsonObject["flag"].asInt
        } catch (e: Exception) {
            null
        }
        // flag 2 marks a secured message
        lock.visibility = if (MessageFlag.hasFlag(flag, 2)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The listener captures this event and its parsed message. Each bind replaces the previous
        // listener, so a recycled row opens its latest result.
        itemView.setOnClickListener {
            // The cast assumes the row was inflated with an Activity context.
            val activity = itemView.context as Activity
            activity.hideSoftInput()
            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
            val room = session.dataHandler.getRoom(event.roomId)
            val watermark = ServiceFactory.getInstance().options.appConfig.watermark.watermark
            // The viewer shows a watermark only when both the room and the app config enable it.
            val isWaterMark = room.isWaterMark() && watermark
            val mediaMessage = JsonUtils.toMessage(event.content) as MediaMessage
            val extra = MediaViewerData(
                message.toJson(),
                mediaMessage.msgtype,
                mediaMessage.url,
                mediaMessage.mimeType,
                when (message) {
                    is ImageMessage -> message.file
                    is VideoMessage -> message.file
                    is FileMessage -> message.file
                    else -> null
                },
                name = mediaMessage.body,
                eventId = event.eventId
            )
            // The spread array passes the four pairs as intent extras.
            activity.startActivity<SecurityViewerActivity>(
                *arrayOf(
                    "extra" to extra,
                    "roomId" to room.roomId,
                    "isSecurity" to message.hasFlag(2),
                    "isWaterMark" to isWaterMark
                )
            )
        }
    }
}
