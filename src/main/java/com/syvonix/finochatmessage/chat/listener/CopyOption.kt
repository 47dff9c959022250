/*
 * Copies a message's text to the clipboard from its menu, unless its room is marked secret. URL
 * messages copy their link. Other supported types copy the user's current selection, or else the
 * whole rendered event text. Afterwards the selection is cancelled and the adapter's selected
 * holder is cleared.
 */
package com.syvonix.finochatmessage.chat.listener

import android.widget.Toast
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.TextViewHolder
import com.syvonix.utility.utils.copyToClipboard
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.util.EventDisplay

class CopyOption(
    event: Event, message: Message, val holder: CommonInfoViewHolder
) : MsgOption(event, message) {

    override val menuId = R.id.copy

    override fun isEnabled(): Boolean {
        return ServiceFactory.getInstance().options.appConfig.chat.copyMenu
    }

    override fun process() {
        // Looks the room up again through the current session by the event's room id. A missing
        // session, data handler or room leaves this null, and copying then goes ahead.
        val room =
            ServiceFactory.getInstance().sessionManager.currentSession?.let { session ->
                session.dataHandler?.let { session.dataHandler.getRoom(event.roomId) }
            }
        // Only an explicit true blocks copying; it shows a toast and returns before anything
        // reaches the clipboard.
        if (room?.state?.is_secret == true) {
            Toast.makeText(context, SecurityWallReplace.replace("此群是保密群，禁止复制"), Toast.LENGTH_SHORT).show()
            return
        }
        // A URL message without info copies an empty string.
        val text = if (message is UrlMessage) {
            message.info?.url ?: ""
        } else {
            (holder as TextViewHolder).selectableTextHelper?.selectionInfo?.mSelectionContent
                ?: EventDisplay(
                    context,
                    event,
                    roomState
                ).textualDisplay.toString()
        }
        copyToClipboard(context, text)
        (holder as TextViewHolder).selectableTextHelper?.cancelSelect()
        adapter.selectedTextViewHolder = null
    }

    override fun isTypeSupport(type: String): Boolean {
        return when (type) {
            Message.MSGTYPE_TEXT, "m.alert", "fc.convo.reply" -> true
            else -> false
        }
    }

}
