/*
 * Shows a divider row whose text is the message body, and extends the base holder directly rather
 * than CommonInfoViewHolder.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView

import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message

class DividerViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
    private val text: TextView = itemView.findViewById(R.id.text)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        text.text = message.body
    }
}
