/*
 * Binds a "more" row so that clicking it asks the host to show more results of the catalog's
 * filter type.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.view.View

import com.syvonix.finochat.finosearch.callback.SearchActionListener
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.MoreCatalog

class OnMoreHolder constructor(itemView: View) : BaseResultHolder(itemView) {
    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        val searchType = (searchResult as MoreCatalog).filterType
        // The hosting context must implement SearchActionListener, or this cast throws.
        val listener = itemView.context as SearchActionListener
        itemView.setOnClickListener {
            listener.onMoreClicked(searchType)
        }
    }
}
