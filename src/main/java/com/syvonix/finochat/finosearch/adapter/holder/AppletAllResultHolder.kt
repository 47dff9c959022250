/*
 * Binds an applet search result into a full row with avatar, title, description and an optional
 * tag, and opens the applet when the row is tapped.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.AppletSearchResult
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory

class AppletAllResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val description = itemView.findViewById<TextView>(R.id.description)
    private val tag = itemView.findViewById<TextView>(R.id.tag)

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // Any other BaseSearchResult subtype throws a ClassCastException here.
        val result = searchResult as AppletSearchResult
        // A null or blank match shows the plain title; otherwise every occurrence of the match in
        // the title is highlighted.
        if (result.matchedString.isNullOrBlank()) {
            title.text = result.title
        } else {
            textHighlight(result.title, result.matchedString!!, title)
        }
        ImageLoaders.chatMsgLoader().loadUrlImage(itemView.context, result.avatarUrl, avatar)
        description.text = result.description
        if (result.tag.isBlank()){
            // INVISIBLE keeps the tag's space in the layout, unlike GONE.
            tag.visibility = View.INVISIBLE
        }else{
            tag.visibility = View.VISIBLE
            tag.text = result.tag
        }
        // The listener is set on every bind, so a recycled row launches the applet id of its
        // current result.
        itemView.setOnClickListener {
            ServiceFactory.getInstance().appletManager
                .startApp(itemView.context, result.id)
        }
    }
}
