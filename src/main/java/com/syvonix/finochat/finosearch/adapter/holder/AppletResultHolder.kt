/*
 * Binds an applet search result into a compact row of avatar and title, highlights the matched
 * text in the title and starts the applet by its id on tap.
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

class AppletResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val ivAvatar = itemView.findViewById<ImageView>(R.id.iv_avatar)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // The same cast precondition applies: the item must be an AppletSearchResult or binding
        // throws.
        val result = searchResult as AppletSearchResult
        if (result.matchedString.isNullOrBlank()) {
            tvTitle.text = result.title
        } else {
            textHighlight(result.title, result.matchedString!!, tvTitle)
        }
        ImageLoaders.chatMsgLoader().loadUrlImage(itemView.context, result.avatarUrl, ivAvatar)
        // The listener is replaced on each bind, so a recycled view does not open a previous
        // result's applet.
        itemView.setOnClickListener {
            ServiceFactory.getInstance().appletManager
                .startApp(itemView.context, result.id)
        }
    }
}
