/*
 * Draws one message as a host-coloured bubble beside the current user's avatar. The avatar and
 * bubble do not depend on the message, so they are set once in init. onBind sets only the text,
 * prefixing a bracketed type label for non-text messages, and adjusts the bottom margin so that
 * only the last row gets 10 dp of spacing.
 */
package com.syvonix.finochat.finocontacts.contact.forward.batch

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.modules.custom.bubbleStateListDrawable
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.model.message.Message

class BatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val textView: TextView = view.findViewById(R.id.msg_body)
    /**
     * Label strings in matchType come from this session-manager context, not from the view's
     * context.
     */
    private val mContext = ServiceFactory.getInstance().sessionManager.context
    private val mDp10 = itemView.context.dip(10)

    init {
        val context = view.context

        // Always the signed-in user's avatar, loaded once per holder and kept across rebinds.
        ImageLoaders.userAvatarLoader().loadByUserId(
            context,
            ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
            view.findViewById<ImageView>(R.id.avatar)
        )
        textView.background = bubbleStateListDrawable(
            context,
            context.attrColor(R.attr.Bubble_Host_solid_color),
            context.attrColor(R.attr.Bubble_Host_stroke_color),
            context.dip(0.3f),
            true,
            true
        )
        textView.setOnClickListener(null)
    }

    // Returns a bracketed type label, or null for plain text messages
    private fun matchType(message: Message): String? {
        // Text and alert messages return null and show dsbody(); any unlisted msgtype gets the
        // "other" label.
        return when (message.msgtype) {
            "m.text", "m.alert" -> null
            "m.image" -> "[${mContext.getString(R.string.image)}]"
            "m.file" -> "[${mContext.getString(R.string.file)}]"
            "m.video" -> "[${mContext.getString(R.string.message_type_video)}]"
            "m.audio" -> "[${mContext.getString(R.string.message_type_audio)}]"
            "m.location" -> "[${mContext.getString(R.string.finosdkcommon_location)}]"
            "m.url" -> "[${mContext.getString(R.string.link)}]"
            else -> "[${mContext.getString(R.string.other)}]"
        }
    }

    fun onBind(msg: Message, isLast: Boolean) {

        val type = matchType(msg)
        if (type == null) {
            textView.text = msg.dsbody()
        } else {
            // An image whose body is "a.jpg" shows as its bracketed image label, a space, then
            // "a.jpg"; this uses body, not dsbody().
            textView.text = String.format("%1\$s %2\$s", type, msg.body)
        }


        val params = itemView.layoutParams as RecyclerView.LayoutParams
        val bottom = if (isLast) mDp10 else 0

        // Recycled holders may carry the last row's margin, so it is reset to 0 for other rows;
        // layoutParams is only reassigned on a change, which avoids a relayout on every bind.
        if (params.bottomMargin != bottom) {
            params.setMargins(
                0,
                0,
                0,
                bottom
            )
            itemView.layoutParams = params
        }
    }
}
