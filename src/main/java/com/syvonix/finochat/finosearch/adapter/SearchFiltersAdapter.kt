/*
 * Lays out search filters in rows of four and picks one of four item layouts from each position,
 * so the first, inner and final cells can look different. setData swaps in the full list, and
 * onCreateViewHolder maps the view-type constant to its layout.
 */
package com.syvonix.finochat.finosearch.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.adapter.holder.SearchFilterViewHolder
import com.syvonix.finochat.finosearch.model.SearchFilter

class SearchFiltersAdapter(val context: Context) : RecyclerView.Adapter<SearchFilterViewHolder>() {

    companion object {
        /**
         * These are view-type codes only; they just need to be distinct and to match the branches
         * in onCreateViewHolder.
         */
        const val START = 100
        const val MIDDLE = 300
        const val END = 200
        const val LAST = 400
    }

    private var filters = ArrayList<SearchFilter>()
    private val mInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun getItemViewType(position: Int): Int {
        // The checks run in order, so row ends take priority over LAST. With six filters, position
        // 4 is START and position 5 is LAST. With four filters, the last one (position 3) is END.
        return when {
            position % 4 == 0 -> START
            (position + 1) % 4 == 0 -> END
            position == (filters.size - 1) -> LAST
            else -> MIDDLE
        }
    }

    fun setData(list: List<SearchFilter>?) {
        filters.clear()
        // A null list leaves no filters.
        filters.addAll(list ?: emptyList())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SearchFilterViewHolder, position: Int) {
        if (filters.isEmpty()) return
        holder.onBind(filters[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchFilterViewHolder {
        val layout = when (viewType) {
            START -> R.layout.finosearch_item_search_filter_start
            MIDDLE -> R.layout.finosearch_item_search_filter_middle
            END -> R.layout.finosearch_item_search_filter_end
            LAST -> R.layout.finosearch_item_search_filter_last
            else -> 0
        }
        val view = mInflater.inflate(layout, parent, false)
        return SearchFilterViewHolder(view)
    }
}
