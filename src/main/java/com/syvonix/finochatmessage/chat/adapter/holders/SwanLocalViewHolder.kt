/*
 * Binds a local mini-program notice. After the base binding, the message body is shown as plain
 * text in the notice view.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message

/**
 * 第三方小程序消息
 */
class SwanLocalViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {

    /**
     * Looked up once per holder and reused for every bind.
     */
    private val noticeTextView = itemView.findViewById<TextView>(R.id.msg_swan_local)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        noticeTextView.text = message.body
    }

}
