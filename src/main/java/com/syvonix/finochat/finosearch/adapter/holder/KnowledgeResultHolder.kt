/*
 * Fills one knowledge search-result row with a title, a description and an image loaded from a
 * URL. Tapping the row opens the result's URL in WebViewActivity, using the result title as the
 * page title.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.KnowledgeResult
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class KnowledgeResultHolder(itemView: View) : BaseResultHolder(itemView) {
    private val ivAvatar: ImageView = itemView.findViewById(R.id.avatar)
    private val tvTitle: TextView = itemView.findViewById(R.id.title)
    private val description: TextView = itemView.findViewById(R.id.description)
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        val result = searchResult as KnowledgeResult
        // A blank matchedStr shows the plain title. Otherwise the matched text is highlighted
        // within the title.
        if (result.matchedStr.isBlank()) {
            tvTitle.text = result.title
        } else {
            textHighlight(result.title, result.matchedStr, tvTitle)
        }

        description.text = result.description

        ImageLoaders.chatMsgLoader().loadUrlImage(itemView.context, result.image, ivAvatar)

        // The listener is replaced on every bind, so a recycled row opens the URL of the result it
        // currently shows.
        itemView.setOnClickListener {
            WebViewActivity.start(itemView.context, result.url, result.title)
        }
    }
}
