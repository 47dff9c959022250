/*
 * Binds a wallet red-packet message. It shows the message's description, or a default
 * congratulation string from the SDK resources when the description is null or empty. setMsgBubble
 * only sets the arrow side: right when the current user sent the event, left otherwise.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.modules.custom.Arrow
import com.syvonix.finochat.modules.custom.BubbleRelativeLayout
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.WalletRedPacketMessage

class WalletRedPacketViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    /**
     * Assumes the content view from the base holder is a BubbleRelativeLayout. Any other view type
     * throws ClassCastException when the holder is constructed.
     */
    private val bubbleView = msgContentView as BubbleRelativeLayout
    private val tvDescription = itemView.findViewById<TextView>(R.id.tvDescription)

    @SuppressLint("SetTextI18n")
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val finoMsg = message as WalletRedPacketMessage
        tvDescription.text = if (finoMsg.info.description.isNullOrEmpty()) itemView.context.getString(com.syvonix.finochat.sdkcommon.R.string.fc_wallet_red_packet_default_congratulations) else finoMsg.info.description
    }

    /**
     * Only the arrow position is set here; the row's other bubble properties are not touched.
     */
    override fun setMsgBubble(row: MessageRow, message: Message) {
        val event = row.event
        val isSender = isSender(event)
        bubbleView.arrowPosition = if (isSender) Arrow.RIGHT else Arrow.LEFT
    }
}
