/*
 * RecyclerView adapter that shows search filters, choosing one of four layouts by position and
 * forwarding clicks. Each created holder gets this adapter as its event listener. onClicked passes
 * the filter type to the FilterListener set through setFilterListener, or drops it if none is set.
 */
package com.syvonix.finochatmessage.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.adapter.holder.SearchFilterViewHolder
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.model.SearchFilter

class SearchFiltersAdapter(
        val context: Context,
        val roomId: String?)
    : RecyclerView.Adapter<SearchFilterViewHolder>(),
        SearchFilterViewHolder.EventListener {

    interface FilterListener {
        fun onFilterSelected(@FilterType filterType: String)
    }

    companion object {
        const val START = 100
        const val END = 200
        const val MIDDLE = 300
        const val LAST = 400
    }

    private var listener: FilterListener? = null

    private var filters = ArrayList<SearchFilter>()

    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = filters.size

    /**
     * Positions are grouped in fours: indexes 0, 4, 8 are START and 3, 7, 11 are END. The final
     * item gets LAST only if neither rule matched, and the rest are MIDDLE. With 6 filters this
     * gives START, MIDDLE, MIDDLE, END, START, LAST; with 4 filters the last item is END.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position % 4 == 0 -> START
            (position + 1) % 4 == 0 -> END
            position == filters.size - 1 -> LAST
            else -> MIDDLE
        }
    }

    override fun onClicked(@FilterType filterType: String) {
        listener?.onFilterSelected(filterType)
    }

    fun setData(list: List<SearchFilter>?) {
        filters.clear()
        list?.let { filters.addAll(it) }
        notifyDataSetChanged()
    }

    fun setFilterListener(l: FilterListener) {
        listener = l
    }

    override fun onBindViewHolder(holder: SearchFilterViewHolder, position: Int) {
        // roomId may be null and is passed unchanged to every holder.
        holder.onBind(filters[position], roomId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchFilterViewHolder {
        // getItemViewType only produces these four values, so each created holder gets one of the
        // four filter layouts.
        val layoutId: Int = when (viewType) {
            START -> R.layout.finosearch_item_search_filter_start
            END -> R.layout.finosearch_item_search_filter_end
            MIDDLE -> R.layout.finosearch_item_search_filter_middle
            LAST -> R.layout.finosearch_item_search_filter_last
            else -> 0
        }
        val view = mInflater.inflate(layoutId, parent, false)
        return SearchFilterViewHolder(view).apply { setEventListener(this@SearchFiltersAdapter) }
    }

}
