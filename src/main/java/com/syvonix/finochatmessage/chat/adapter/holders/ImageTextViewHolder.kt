/*
 * Binds a chat message that shows an image with an optional title and description inside a bubble.
 * onBind sizes the image from the row's maximum content width and loads it, then shows or hides
 * each text field depending on whether it has content. setMsgBubble overrides the bubble's look
 * with a white border, rounded corners, no arrow and no padding.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView
import com.syvonix.finochat.components.view.setPadding
import com.syvonix.finochat.modules.custom.BubbleLinearLayout
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochatmessage.R
import com.makeramen.roundedimageview.RoundedImageView
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.ImageTextMessage
import org.gallarel.androidsdk.rest.model.message.Message

class ImageTextViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    val image: RoundedImageView = itemView.findViewById(R.id.image)
    val title: TextView = itemView.findViewById(R.id.title)
    val desc: TextView = itemView.findViewById(R.id.desc)

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // Runs after super.onBind, so these bubble settings are the last ones this method applies.
        setMsgBubble(row, message)

        val imageTextMessage = message as ImageTextMessage

        val linkMsgWidth = maxContentWidth(row, imageTextMessage)
        // Height keeps a 2.5:1 ratio with the width; for example, a width of 500 px gives a height
        // of 200 px.
        val linkMsgHeight = (linkMsgWidth / 2.5).toInt()
        image.layoutParams.apply {
            width = linkMsgWidth
            height = linkMsgHeight
        }
        // The layout params are changed in place, so a layout request is needed for the new size
        // to take effect.
        image.requestLayout()
        ImageLoaders.chatMsgLoader()
                .loadChatMsgImage(mContext, imageTextMessage.info.image, image, linkMsgWidth, linkMsgHeight)

        title.text = imageTextMessage.info.title
        // A null or empty title removes the view entirely, so it leaves no blank line.
        title.visibility = if (imageTextMessage.info.title.isNullOrEmpty()) View.GONE else View.VISIBLE

        desc.text = imageTextMessage.info.desc
        desc.visibility = if (imageTextMessage.info.desc.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun setMsgBubble(row: MessageRow, message: Message) {
        val bubbleView = msgContentView as BubbleLinearLayout
        // -0x1 is the ARGB int for opaque white.
        bubbleView.borderColor = -0x1
        // Converts 12dp to pixels; at density 2.0 this gives 24 px.
        bubbleView.cornerRadius = 12 * mContext.resources.displayMetrics.density
        bubbleView.arrowHeight = 0
        bubbleView.arrowWidth = 0
        // With zero arrow size and zero padding, the content reaches the bubble edges.
        bubbleView.setPadding(0)
    }
}
