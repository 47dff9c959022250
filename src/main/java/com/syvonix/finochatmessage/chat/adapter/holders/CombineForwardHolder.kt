/*
 * Shows a combined forward message on guest bubble colors: the title is the message body and the
 * description joins the message's description lines.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView

import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.attrColor

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.rest.model.message.Message

class CombineForwardHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val titleView = itemView.findViewById<TextView>(R.id.name)

    private val desc = itemView.findViewById<TextView>(R.id.desc)

    /**
     * Uses the same guest colors for every row.
     */
    override fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = mContext.attrColor(R.attr.Bubble_Guest_solid_color)
        bubbleStrokeColor = mContext.attrColor(R.attr.Bubble_Guest_stroke_color)
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // The cast requires a CombineForwardMessage; any other type throws ClassCastException.
        val combineMessage = message as CombineForwardMessage
        titleView.text = combineMessage.body
        // Joins lines with newlines: ["a", "b"] gives "a\nb". A null list shows "". An empty list
        // also shows "".
        val desc = combineMessage.descriptions?.takeIf { it.isNotEmpty() }?.reduce { acc, s ->
            "$acc\n$s"
        }
        // Always overwrites the text, so a recycled holder never keeps an earlier row's
        // description.
        this.desc.text = desc ?: ""
    }
}
