/*
 * Renders a custom summary supplied by the host as a conversation row, with a Glide-loaded avatar,
 * title, message, formatted time, unread badge, optional type label and mark icon. Views are found
 * once when the holder is created and refilled on each onBind. A tap is forwarded to whatever
 * custom summary listener the chat room manager holds at that moment.
 */
package com.syvonix.finochat.conversation.adapter.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.CustomSummaryModel
import com.syvonix.finochat.conversation.view.ConversationBadgeView
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IChatRoomManager

import com.bumptech.glide.Glide

import org.gallarel.androidsdk.MXSession

class CustomSummaryViewHolder(itemView: View,
                              context: Context,
                              session: MXSession
) : BaseViewHolder(itemView, context, session) {

    /**
     * Each view is found once per holder, so a rebind only assigns content.
     */
    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val name: TextView = itemView.findViewById(R.id.tv_name)
    private val message: TextView = itemView.findViewById(R.id.tv_message)
    private val time: TextView = itemView.findViewById(R.id.tv_time)
    private val unreadCount: ConversationBadgeView = itemView.findViewById(R.id.tv_unread_count)
    private val roomType: TextView = itemView.findViewById(R.id.tvRoomType)
    private val roomTypeMark: ImageView = itemView.findViewById(R.id.ivEncryptionMark)
    private val redBadge: ImageView = itemView.findViewById(R.id.red_badge)

    override fun onBind(model: BaseModel) {
        if (model !is CustomSummaryModel) {
            return
        }

        val customSummary: IChatRoomManager.CustomSummary = model.customSummary
        Glide.with(mContext)
                .load(customSummary.avatar)
                .into(avatar)
        // The external marker is always hidden for custom rows.
        itemView.findViewById<View>(R.id.external).visibility = View.GONE
        name.text = customSummary.title
        message.text = customSummary.message
        time.text = summaryTsToString(mContext, customSummary.timestamp)
        val unreadCountNum = customSummary.unreadCount
        // Any count above zero shows both the number badge and the red dot, and zero or a negative
        // count hides both.
        if (unreadCountNum > 0) {
            unreadCount.visibility = View.VISIBLE
            redBadge.visibility = View.VISIBLE
            unreadCount.setNumber(unreadCountNum, false)
        } else {
            unreadCount.visibility = View.GONE
            redBadge.visibility = View.GONE
        }

        val type = customSummary.type
        // A null, empty or whitespace-only type hides the label.
        if (type.isNullOrBlank()) {
            roomType.visibility = View.GONE
        } else {
            roomType.visibility = View.VISIBLE
            roomType.text = type
        }
        roomTypeMark.setImageDrawable(customSummary.markIcon)
        // The listener is fetched at click time, so one registered after binding still receives
        // the click, and with none registered the tap does nothing.
        itemView.setOnClickListener {
            FinoChatClient.getInstance().chatRoomManager()
                    .getCustomSummaryListener()?.onClick(customSummary)
        }
    }
}
