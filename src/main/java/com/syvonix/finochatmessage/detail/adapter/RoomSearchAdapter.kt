/*
 * Lists search-result events for a room and passes the current search key and the room's RoomState
 * to each RoomSearchHolder. refresh swaps in a new result set, addAll appends more results, and
 * clear empties the list. The key stored by the latest addAll or refresh is used for every row
 * bound after it.
 */
package com.syvonix.finochatmessage.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.model.RoomSearchHolder

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.Event

class RoomSearchAdapter(
    context: Context,
    val roomState: RoomState
) : RecyclerView.Adapter<RoomSearchHolder>() {
    private val mInflater = LayoutInflater.from(context)
    private val mList = ArrayList<Event>()
    private var mKey: String = ""

    /**
     * Appends after the existing rows. For example, with 10 rows and 5 results, it reports 5
     * inserted at index 10.
     */
    fun addAll(key: String, results: List<Event>) {
        val count = mList.size

        mKey = key
        mList.addAll(results)
        notifyItemRangeInserted(count, results.size)
    }

    fun refresh(results: List<Event>, key: String) {
        mKey = key
        mList.clear()
        mList.addAll(results)
        notifyDataSetChanged()
    }

    /**
     * Leaves mKey unchanged.
     */
    fun clear() {
        val count = mList.size
        mList.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RoomSearchHolder, position: Int) {
        holder.onBind(
            mList[position],
            mKey
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomSearchHolder {
        return RoomSearchHolder(mInflater.inflate(R.layout.fc_item_room_search_text, parent, false), roomState)
    }

}
