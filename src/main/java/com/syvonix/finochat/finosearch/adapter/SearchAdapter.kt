/*
 * Shows a list of BaseSearchResult items and hands view type, holder creation and binding to one
 * SearchResultsHolder that lives as long as the adapter. setData replaces the whole list and
 * redraws every row.
 */
package com.syvonix.finochat.finosearch.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finosearch.adapter.holder.BaseResultHolder
import com.syvonix.finochat.finosearch.adapter.holder.SearchResultsHolder
import com.syvonix.finochat.finosearch.model.BaseSearchResult

class SearchAdapter(val context: Context) : RecyclerView.Adapter<BaseResultHolder>() {

    private var results = ArrayList<BaseSearchResult>()
    private var resultHolder = SearchResultsHolder(context)

    override fun getItemCount(): Int {
        return results.size
    }

    /**
     * Returns -1 only when the list is empty, and in that case getItemCount already reports zero.
     */
    override fun getItemViewType(position: Int): Int {
        return if (results.isNotEmpty()) {
            resultHolder.getViewType(results[position])
        } else {
            -1
        }
    }

    fun setData(list: List<BaseSearchResult>?) {
        results.clear()
        // A null or empty list leaves the adapter cleared, and this check also guarantees the
        // non-null assertion below.
        if (list.isNullOrEmpty().not()) {
            results.addAll(list!!)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseResultHolder, position: Int) {
        if (results.isEmpty()) return
        resultHolder.bind(holder, results, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseResultHolder {
        return resultHolder.getHolder(parent, viewType)
    }

    /**
     * The id equals the position, so it follows the slot rather than the item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
