/*
 * Binds one link-message search result into a list row. The event content is parsed once into a
 * URL message: its preview fields fill the thumbnail, title and domain, and the sender and
 * timestamp fill the name and date. The month label shows only when the caller passes one. Tapping
 * the row opens the link in a web view.
 */
package com.syvonix.finochatmessage.search.adapter.holder

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finochat.components.text.summaryTsToString
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.hideSoftInput
import com.makeramen.roundedimageview.RoundedImageView
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.JsonUtils

class UrlResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val avatar: RoundedImageView = itemView.findViewById(R.id.image)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val description: TextView = itemView.findViewById(R.id.description)
    private val month: TextView = itemView.findViewById(R.id.month)
    private val name: TextView = itemView.findViewById(R.id.name)
    private val date: TextView = itemView.findViewById(R.id.date)
    /**
     * Used for remote thumbnails, so the default link picture shows while an image loads and when
     * it fails.
     */
    private val requestOptions = RequestOptions()
        .placeholder(R.drawable.def_url_image)
        .error(R.drawable.def_url_image)

    override fun onBind(result: Event, dateMonth: String?) {
        val urlContent = JsonUtils.toUrlMessage(result.content)
        // A null info, or a null or empty image, takes this branch and shows the default picture
        // without fetching anything.
        if (urlContent.info?.image.isNullOrEmpty()) {
            Glide.with(itemView.context)
                .load(R.drawable.def_url_image)
                .apply(ImageOptions.userAvatarOptions)
                .into(avatar)
        } else {
            Glide.with(itemView.context)
                .load(urlContent.info?.image)
                .apply(requestOptions)
                .into(avatar)
        }
        // The title falls back to the raw body when the preview has none, and the domain falls
        // back to empty so text from a recycled row is not left behind.
        title.text = urlContent.info?.title ?: urlContent.body
        description.text = urlContent.info?.domain ?: ""
        val user = getUserName(result.sender)
        val time = summaryTsToString(itemView.context, result.originServerTs)
        name.text = user
        date.text = time
        // Both branches set visibility because rows are recycled; a null or "" month hides the
        // label.
        if (dateMonth.isNullOrEmpty()) {
            month.visibility = View.GONE
        } else {
            month.visibility = View.VISIBLE
            month.text = dateMonth
        }
        itemView.setOnClickListener {
            // The cast throws if the view's context is not an Activity.
            val activity = it.context as Activity
            hideSoftInput(activity)
            // The preview url wins; when it is null or empty, the message body is opened as the
            // address.
            if (urlContent.info?.url.isNullOrEmpty().not()) {
                WebViewActivity.start(activity, urlContent.info?.url ?: "")
            } else {
                WebViewActivity.start(activity, urlContent.body)
            }
        }
    }
}
