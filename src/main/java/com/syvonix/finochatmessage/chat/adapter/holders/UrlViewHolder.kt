/*
 * Renders a link-preview message. onBind runs the base binding first, then reads the message's
 * info and fills the title, description, source and image views from it. When the description is
 * empty, the title moves into the description view, which takes the title's size and color, and
 * the title view is hidden, so only one text line remains. For three specific action values the
 * image loads through Glide with chat preview options; for any other action it goes through the
 * chat message loader. initMsgBubbleColor takes the bubble colors from the guest theme attributes
 * for every row.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.attrColor
import com.makeramen.roundedimageview.RoundedImageView
import com.bumptech.glide.Glide
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlMessage

open class UrlViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val mTvTitle = itemView.findViewById<TextView>(R.id.tv_title)
    private val mTvDescription = itemView.findViewById<TextView>(R.id.tv_description)
    private val mTvSource = itemView.findViewById<TextView>(R.id.tv_source)
    private val mImageView: ImageView = itemView.findViewById<RoundedImageView>(R.id.iv_image)
    private val main = itemView.findViewById<RelativeLayout>(R.id.main)
    /**
     * Both colors are parsed once per holder and reused on every bind. The description color has
     * the same RGB as the title with alpha 0x66, in the #AARRGGBB form.
     */
    private val mTitleColor = Color.parseColor("#030d1e")
    private val mDescriptionColor = Color.parseColor("#66030d1e")

    /**
     * The row is ignored, so the bubble uses the guest solid and stroke colors whether or not the
     * current user sent the message.
     */
    override fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = mContext.attrColor(R.attr.Bubble_Guest_solid_color)
        bubbleStrokeColor = mContext.attrColor(R.attr.Bubble_Guest_stroke_color)
    }

    override fun onBind(row: MessageRow, message: Message) {
        // The cast below throws ClassCastException for any message that is not a UrlMessage. A
        // null info skips all of the view updates that follow.
        super.onBind(row, message)
        (message as UrlMessage).info?.apply {
            // Holders are recycled, so both branches set the margin, text size, text and color of
            // the same views, which overwrites what an earlier row left.
            if (TextUtils.isEmpty(description)) {
                (main.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                mTvDescription.textSize = 16f
                mTvTitle.visibility = View.GONE
                mTvDescription.text = title
                mTvDescription.setTextColor(mTitleColor)
            } else {
                (main.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                        itemView.context.dip(4)
                mTvDescription.textSize = 12f
                mTvTitle.text = title
                mTvTitle.visibility = View.VISIBLE
                mTvDescription.text = description
                mTvDescription.setTextColor(mDescriptionColor)
            }
            // Falls back to the domain when the source is null or empty.
            mTvSource.text = if (TextUtils.isEmpty(source)) domain else source
            val action = this.action
            // Native swan actions load their preview image directly, everything else goes through the chat loader
            if (action?.equals("swan.native.login") == true || action?.equals("swan.native.sign") == true || action?.equals("swan.native.open_account") == true) {
                // With a null image, this branch starts no load.
                image?.let {
                    Glide.with(mImageView).load(it)
                            .apply(ImageOptions.chatPreviewOptions)
                            .into(mImageView)
                }
            } else {
                ImageLoaders.chatMsgLoader().loadUrlImage(mContext, image, mImageView)
            }
        }
    }
}
