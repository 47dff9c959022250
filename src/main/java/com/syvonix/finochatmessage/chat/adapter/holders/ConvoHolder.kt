/*
 * Renders a convo message by clearing the content frame, building a view with ConvLayoutInflater
 * from the message, sender side and item listener, capping it at the row's maximum width, and
 * adding it to the frame. msgContentView must be a FrameLayout, or the cast throws.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.FrameLayout

import com.syvonix.finochatmessage.chat.convoui.ConvLayoutInflater
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message

class ConvoHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val content = msgContentView as FrameLayout
        // Clears any view left from an earlier bind of this holder, then inflates for this
        // message.
        content.removeAllViews()

        val inflater = ConvLayoutInflater(
            mContext,
            message as ConvoMessage,
            isSender,
            mMessageItemListener
        ).apply {
            // The width is set inside apply, before inflate() is called.
            this.maxContentWidth = maxContentWidth(row, message)
        }

        val view = inflater.inflate()
        val contentFmt = msgContentView as FrameLayout
        contentFmt.addView(view)
    }
}
