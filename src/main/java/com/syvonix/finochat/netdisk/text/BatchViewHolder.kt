/*
 * Shows one message in a bubble sent by the current user. The avatar, bubble background and click
 * handling are set once in init, since they are the same for every message, and onBind only sets
 * the text and the bottom margin. A current session must exist when the holder is created.
 */
package com.syvonix.finochat.netdisk.text

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.modules.custom.bubbleStateListDrawable
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.model.message.Message

class BatchViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val textView: TextView =
        view.findViewById(R.id.msg_body)
    /**
     * Strings for the type prefixes come from the session manager's context rather than the
     * view's.
     */
    private val mContext : Context = ServiceFactory.getInstance().sessionManager.getContext()
    /**
     * 10 dp converted to pixels once, used as the bottom margin.
     */
    private val mDp10 : Int = view.context.dip(10)

    init {
        val context = view.context
        val avatar = view.findViewById<ImageView>(R.id.avatar)
        val loader = ImageLoaders.userAvatarLoader()
        loader.loadByUserId(context, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, avatar)
        textView.background = bubbleStateListDrawable(
            context,
            solidColor = context.attrColor(R.attr.Bubble_Host_solid_color),
            strokeColor = context.attrColor(R.attr.Bubble_Host_stroke_color),
            strokeWidth = context.dip(0.3f),
            isHost = true,
            pressable = true
        )
        textView.setOnClickListener(null)
    }

    /**
     * Returns a bracketed label for non-text types, or null for text and alert messages, whose
     * body is shown as it is; an unknown or null msgtype gets the "other" label.
     */
    private fun matchType(message: Message): String? {
        return when (message.msgtype) {
            "m.text" -> null
            "m.alert" -> null
            "m.file" -> "[${mContext.getString(R.string.file)}]"
            "m.image" -> "[${mContext.getString(R.string.image)}]"
            "m.video" -> "[${mContext.getString(R.string.message_type_video)}]"
            "m.audio" -> "[${mContext.getString(R.string.message_type_audio)}]"
            "m.location" -> "[${mContext.getString(R.string.finosdkcommon_location)}]"
            "m.url" -> "[${mContext.getString(R.string.link)}]"
            else -> "[${mContext.getString(R.string.other)}]"
        }
    }

    fun onBind(msg: Message, withMargin: Boolean) {
        val prefix = matchType(msg)
        if (prefix != null) {
            // For an image with body "a.png", this gives the bracketed image label, a space, then
            // "a.png".
            textView.text = String.format("%1\$s %2\$s", prefix, msg.body)
        } else {
            textView.text = msg.dsbody()
        }

        //Cell 底部调整 margins
        (itemView.layoutParams as RecyclerView.LayoutParams).let { params ->
            val margin = if(withMargin) mDp10 else 0
            // The params are set again only when the margin changes, which avoids an extra layout
            // request on rebinding; the top, left and right margins are reset to 0.
            if (params.bottomMargin != margin) {
                params.setMargins(0, 0, 0, margin)
                itemView.layoutParams = params
            }
        }
    }

}
