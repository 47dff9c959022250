/*
 * Shows a business card message on guest bubble colors: onBind sets the title to the card's user
 * name and loads an avatar into the rounded image. Binding stops without touching the views when
 * the row has no event or the card has no info.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView

import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.attrColor
import com.makeramen.roundedimageview.RoundedImageView

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage
import org.gallarel.androidsdk.rest.model.message.Message

class BusinessCardViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val mTvTitle = itemView.findViewById<TextView>(R.id.tv_title)
    private val mImageView = itemView.findViewById<RoundedImageView>(R.id.iv_image)

    /**
     * Uses the guest colors for every row, whichever side sent it.
     */
    override fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = mContext.attrColor(R.attr.Bubble_Guest_solid_color)
        bubbleStrokeColor = mContext.attrColor(R.attr.Bubble_Guest_stroke_color)
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val event = row.event
        if (event == null) {
            return
        }
        // The cast requires that the adapter sends only BusinessCardMessage rows here; anything
        // else throws ClassCastException.
        val info = (message as BusinessCardMessage).info
        if (info == null) {
            return
        }
        mTvTitle.text = info.user_name
        // 如果有头像 URL，使用，否则使用 userId 加载
        if (info.avatar_url.isNullOrBlank() && (info.user_id != null)) {
            ImageLoaders.userAvatarLoader().loadByUserId(mImageView.context, info.user_id!!, mImageView)
        } else {
            ImageLoaders.userAvatarLoader().loadByUrl(mImageView.context, info.avatar_url, mImageView)
        }
    }
}
