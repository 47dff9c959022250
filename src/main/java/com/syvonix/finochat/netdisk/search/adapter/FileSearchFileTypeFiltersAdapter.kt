/*
 * Shows file type filters in a RecyclerView and passes a tapped filter on to one registered
 * listener. Each created view holder gets this adapter as its event listener, so a click goes from
 * the holder to onClicked and then to FilterListener.onFilterSelected. Data arrives only through
 * setData, which replaces the held items and redraws every row.
 */
package com.syvonix.finochat.netdisk.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.search.adapter.holder.FileSearchFileTypeFilterViewHolder
import com.syvonix.finochat.netdisk.search.bean.FileTypeFilter

class FileSearchFileTypeFiltersAdapter(
    val context: Context
) :
    RecyclerView.Adapter<FileSearchFileTypeFilterViewHolder>(),
    FileSearchFileTypeFilterViewHolder.EventListener {
    private var filters: MutableList<FileTypeFilter>? = null
    private var listener: FilterListener? = null

    override fun getItemCount(): Int {
        return filters?.size ?: 0
    }

    /**
     * Does nothing until setFilterListener has been called, so clicks before that are dropped.
     */
    override fun onClicked(filter: FileTypeFilter) {
        listener?.onFilterSelected(filter)
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen; passing null leaves the adapter empty.
     */
    fun setData(list: List<FileTypeFilter>?) {
        // The backing list is created on the first call, then cleared and reused on later calls.
        if (filters == null) {
            filters = mutableListOf()
        } else {
            filters!!.clear()
        }
        if (list != null) {
            filters?.addAll(list)
        }
        // A full refresh is used because the whole list is replaced and no per-item change is
        // tracked.
        notifyDataSetChanged()
    }

    fun setFilterListener(l: FilterListener) {
        // Only one listener is kept, and each call replaces the previous one.
        listener = l
    }

    override fun onBindViewHolder(holder: FileSearchFileTypeFilterViewHolder, position: Int) {
        // Skips binding while no items are held; getItemCount reports 0 in that state.
        if (filters.isNullOrEmpty()) {
            return
        }
        holder.onBind(filters!![position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FileSearchFileTypeFilterViewHolder {
        return FileSearchFileTypeFilterViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.fc_item_space_file_search_file_type_filter, parent, false)
        ).also {
            // The listener is set here and not in onBind, so it is attached once per created
            // holder and not again on every rebind.
            it.setEventListener(this)
        }
    }

    /**
     * Callback registered through setFilterListener; it is called once per click with the clicked
     * filter.
     */
    interface FilterListener {
        fun onFilterSelected(filter: FileTypeFilter)
    }
}
