/*
 * Feeds a RecyclerView with message events, and RoomMemberMessagesViewHolder binds each one.
 * onData replaces the whole list and addData appends to it, and both tell the adapter the exact
 * index range that changed.
 */
package com.syvonix.finochatmessage.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.model.RoomMemberMessagesViewHolder

import org.gallarel.androidsdk.rest.model.Event

class RoomMemberMessagesAdapter(val context: Context) : RecyclerView.Adapter<RoomMemberMessagesViewHolder>() {

    private val mInflater = LayoutInflater.from(context)
    private val mList = ArrayList<Event>()

    /**
     * Both branches first report the old range as removed. For example, with 5 old items and 3 new
     * ones, it reports 5 removed at 0 and then 3 inserted at 0. A null or empty list just empties
     * the adapter.
     */
    fun onData(data: List<Event>?) {
        if (data.isNullOrEmpty()) {
            val count = mList.size
            mList.clear()
            notifyItemRangeRemoved(0, count)
        } else {
            val count = mList.size
            mList.clear()
            notifyItemRangeRemoved(0, count)
            mList.addAll(data)
            notifyItemRangeInserted(0, data.size)
        }
    }

    fun addData(data: List<Event>?) {
        if (data == null) {
            return
        }
        val size = mList.size
        mList.addAll(data)
        notifyItemRangeInserted(size, data.size)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RoomMemberMessagesViewHolder, position: Int) {
        holder.onBind(mList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomMemberMessagesViewHolder {
        return RoomMemberMessagesViewHolder(mInflater.inflate(R.layout.fc_item_room_member_messages_searching, parent, false))
    }

}
