/*
 * Binds a text card message into a white, arrowless, rounded bubble that shows a title, a
 * description and a button label. onBind calls the base binding, restyles the bubble, sets the
 * content width from maxContentWidth and then fills the three text views.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.components.text.or
import com.syvonix.finochat.modules.custom.BubbleLinearLayout
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.TextCardMessage

class TextCardViewHolder(itemView: View): CommonInfoViewHolder(itemView) {

    private val title: TextView = itemView.findViewById(R.id.title)
    private val desc: TextView = itemView.findViewById(R.id.desc)
    private val btn: TextView = itemView.findViewById(R.id.btn)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        setMsgBubble(row, message)
        // This cast throws ClassCastException if the holder is bound to any message type other
        // than TextCardMessage.
        val textCard = message as TextCardMessage
        val maxContentWidth = this.maxContentWidth(row, textCard)
        msgContentView.layoutParams.width = maxContentWidth
        // A layout pass is requested because only the width in the existing layout params was
        // changed.
        msgContentView.requestLayout()
        title.text  = textCard.info.title
        desc.text = textCard.info.desc
        // The button label goes through or with a fixed default label.
        btn.text = or(textCard.info.btnText, "查看更多")
    }

    override fun setMsgBubble(row: MessageRow, message: Message) {
        // The content view must be a BubbleLinearLayout, or this cast throws.
        val bubbleLinearLayout = msgContentView as BubbleLinearLayout
        bubbleLinearLayout.borderColor = Color.WHITE
        // Converts 12 density-independent pixels to pixels; for example, a density of 3.0 gives a
        // 36-pixel radius.
        bubbleLinearLayout.cornerRadius = 12 * mContext.resources.displayMetrics.density
        // A zero arrow width and height draw the card as a plain rounded box.
        bubbleLinearLayout.arrowWidth = 0
        bubbleLinearLayout.arrowHeight = 0
    }
}
