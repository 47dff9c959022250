/*
 * Holds message search hits as EventLite wrappers built from Event objects and shows each one with
 * a single text-result layout. addAll appends a page and notifies only the new range, refresh
 * replaces everything, and clear removes all rows. Each call to addAll or refresh also records the
 * search key.
 */
package com.syvonix.finochat.finosearch.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.adapter.holder.RoomSearchViewHolder
import com.syvonix.finochat.finosearch.model.EventLite
import org.gallarel.androidsdk.rest.model.Event

class SearchMessageAdapter(val context: Context) : RecyclerView.Adapter<RoomSearchViewHolder>() {

    private val mList = ArrayList<EventLite>()
    private var mKey = ""

    private val mInflater = LayoutInflater.from(context)

    fun addAll(results: List<Event>, key: String) {
        mKey = key
        // The old size is the insert start: with 5 rows and 3 new events, rows 5 to 7 are
        // announced.
        val start = mList.size
        results.forEach {
            mList.add(EventLite(it, context))
        }
        notifyItemRangeInserted(start, results.size)
    }

    fun clear() {
        // The count is read before clearing, because afterwards the size is zero.
        val count = mList.size
        mList.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun refresh(results: List<Event>, key: String) {
        mKey = key
        mList.clear()
        results.forEach {
            mList.add(EventLite(it, context))
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RoomSearchViewHolder, position: Int) {
        holder.onBind(mList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomSearchViewHolder {
        val view = mInflater.inflate(R.layout.finosearch_item_search_result_text, parent, false)
        return RoomSearchViewHolder(view)
    }

}
