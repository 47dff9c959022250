/*
 * Binds a Catalog result as a titled section header.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.Catalog

@SuppressLint("CheckResult")
class CatalogResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val topDivider = itemView.findViewById<View>(R.id.divider_top)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)


    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // The top divider is hidden only at position 0, so the first header has no line above it
        // while later headers are separated from the rows before them.
        topDivider.visibility = if (position != 0) View.VISIBLE else View.GONE
        val result = searchResult as Catalog
        tvTitle.text = result.title
    }


}
