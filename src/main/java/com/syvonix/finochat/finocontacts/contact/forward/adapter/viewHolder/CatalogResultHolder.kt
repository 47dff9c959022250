/*
 * Shows a section heading row whose title comes from a Catalog result; any other result type fails
 * the cast.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder

import android.view.View
import android.widget.TextView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.Catalog

class CatalogResultHolder(itemView: View) : BaseResultHolder(itemView) {

    private val topDivider = itemView.findViewById<View>(R.id.divider_top)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)


    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        // The divider is hidden only at position 0, so no line is drawn above the list's first
        // heading.
        topDivider.visibility = if (position == 0) View.GONE else View.VISIBLE
        (searchResult as Catalog).apply {
            tvTitle.text = this.title
        }
    }

}
