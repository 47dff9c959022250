/*
 * Binds a wallet transfer message. The amount text is the amount string followed directly by the
 * symbol. When there is no description, a sender sees a fixed prefix plus the display name of the
 * other user in the room, and a receiver sees a fixed label alone. The bubble arrow points right
 * for the sender's own messages and left for received ones.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.modules.custom.Arrow
import com.syvonix.finochat.modules.custom.BubbleRelativeLayout
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.WalletTransferMessage

class WalletTransferViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val bubbleView = msgContentView as BubbleRelativeLayout
    private val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
    private val tvDescription = itemView.findViewById<TextView>(R.id.tvDescription)

    @SuppressLint("SetTextI18n")
    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val finoMsg = message as WalletTransferMessage
        // Plain string concatenation with no separator: amount "100" and symbol "X" show as
        // "100X".
        tvAmount.text = finoMsg.info.amount + finoMsg.info.symbol
        tvDescription.text = if (finoMsg.info.description.isNullOrEmpty()) {
            if (isSender) {
                // The other user is resolved from the event's room relative to the current
                // session's user ID. The !! throws NullPointerException if no session is current.
                val room = mSession.dataHandler.getRoom(row.event.roomId)
                val userId = RoomSummaryUtils.getOppositeFriendUserId(room, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
                "转账给"+ RoomUtils.getUserDisplayName(userId, room.state)
            } else {
                "转账给您"
            }
        } else {
            finoMsg.info.description
        }
    }

    /**
     * Reads the sender flag from the event itself, so only the arrow side depends on the row.
     */
    override fun setMsgBubble(row: MessageRow, message: Message) {
        val event = row.event
        val isSender = isSender(event)
        bubbleView.arrowPosition = if (isSender) Arrow.RIGHT else Arrow.LEFT
    }
}
