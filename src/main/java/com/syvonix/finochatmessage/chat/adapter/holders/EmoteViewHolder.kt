/*
 * Shows an emote as an asterisk, the sender's name and the body, for example "* Ann waves".
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView

import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message

class EmoteViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {

    private val emoteText: TextView = itemView.findViewById(R.id.msg_body)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val event = row.event
        val roomState = row.roomState
        // With no room state, the raw sender id is shown. A null name is concatenated as the text
        // "null", giving "* null waves".
        val senderDisplayName: String? =
            if (roomState == null) event.sender else roomState.getMemberName(event.sender)
        val emoteText = "* " +  senderDisplayName + " " + message.body
        this.emoteText.text = emoteText
    }
}
