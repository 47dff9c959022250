/*
 * Binds an applet message into one of two card layouts. If the app info JSON has neither introText
 * nor payload text, the card shows the applet avatar, title, description and thumbnail, with a
 * fixed applet icon and label in the footer. Otherwise those views are hidden, and the intro text
 * and a link row built from the payload image and text are shown, with the avatar and title moved
 * into the footer. The views are looked up once, and each branch sets the visibility of every view
 * it swaps, because reused holders keep whatever state the previous bind left.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.Color
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.AppletMessage
import org.gallarel.androidsdk.rest.model.message.Message

class AppletViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {

    val icon: ImageView = itemView.findViewById(R.id.icon)
    val desc: TextView = itemView.findViewById(R.id.description)
    val name: TextView = itemView.findViewById(R.id.name)
    val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)

    val linkContent: LinearLayout = itemView.findViewById(R.id.link_content)
    val linkImg: ImageView = itemView.findViewById(R.id.link_icon)
    val linkTextView: TextView = itemView.findViewById(R.id.link_text)

    val icApplet: ImageView = itemView.findViewById(R.id.ic_applet)
    val tvApplet: TextView = itemView.findViewById(R.id.tv_applet)

    /**
     * Ignores the row and always uses a white fill with a light grey stroke.
     */
    override fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = Color.WHITE
        // The literal exceeds Int.MAX_VALUE, so Kotlin types it as Long, and toInt keeps the same
        // 32 ARGB bits.
        bubbleStrokeColor = 0xFFCFCFCF.toInt()
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)

        // Precondition: only AppletMessage rows reach this holder; any other message type throws
        // ClassCastException here.
        val appletMessage = message as AppletMessage
        // With no info, binding stops after the common part done by super.
        val appletInfo = appletMessage.info ?: return

        val jsonElement = appletInfo.appInfo

        // asJsonObject expects appInfo to be a JSON object, and the safe calls turn absent keys
        // into null.
        val title = jsonElement?.asJsonObject?.get("introText")?.asString
        val data = jsonElement?.asJsonObject?.get("payload")?.asJsonObject
        val imgUrl = data?.get("imgUrl")?.asString
        val imgTitle = data?.get("text")?.asString

        // For example, appInfo {"introText":"Hi"} takes the else branch, while a null appInfo
        // leaves both values null and takes this one.
        if (title == null && imgTitle == null) {
            icon.visibility = View.VISIBLE
            Glide.with(icon)
                .load(appletMessage.info.appAvatar)
                .apply(ImageOptions.chatPreviewOptions)
                .into(icon)

            desc.visibility = View.VISIBLE
            desc.text = appletMessage.info.appTitle

            name.visibility = View.VISIBLE
            name.text = appletMessage.info.appDescription

            thumbnail.visibility = View.VISIBLE
            // Non-http thumbnails are content URIs that must be resolved through the session
            val cover = appletMessage.info.appThumbnail.let {
                // An http or https URL, or a null or blank value, passes through unchanged, and
                // other values are resolved by the current session's content manager; a null
                // result from either path becomes "".
                if (it != null && !it.isBlank() && !URLUtil.isHttpUrl(it) && !URLUtil.isHttpsUrl(it)) {
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()?.contentManager?.getDownloadableUrl(it, false)
                } else {
                    it
                }
            } ?: ""
            Glide.with(thumbnail)
                .load(cover)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.fc_default_applet_cover)
                        .error(R.drawable.fc_default_applet_cover)
                        .fallback(R.drawable.fc_default_applet_cover)
                        .override(70)
                        .autoClone()
                )
                .into(thumbnail)

            linkContent.visibility = View.GONE

            // Clearing first cancels any avatar load started by an earlier bind, so it cannot
            // overwrite the static icon later.
            Glide.with(icApplet).clear(icApplet)
            icApplet.setImageResource(R.drawable.al_ico_applets)
            tvApplet.setText(R.string.applet)
        } else {
            icon.visibility = View.GONE
            desc.visibility = View.GONE

            // The name view is hidden for a null or empty title, but its text is still assigned.
            name.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
            name.text = title

            thumbnail.visibility = View.GONE

            // The link row shows only when payload text exists, and the image load still runs,
            // with "" when imgUrl is missing.
            linkContent.visibility = if (imgTitle != null) View.VISIBLE else View.GONE
            Glide.with(linkImg).load(imgUrl ?: "").apply(ImageOptions.chatPreviewOptions).into(linkImg)
            linkTextView.text = imgTitle

            // In this branch the footer shows the applet avatar and title instead of the fixed
            // icon and label.
            Glide.with(icApplet)
                .load(appletMessage.info.appAvatar)
                .apply(ImageOptions.chatPreviewOptions)
                .into(icApplet)
            tvApplet.text = appletMessage.info.appTitle
        }
    }
}
