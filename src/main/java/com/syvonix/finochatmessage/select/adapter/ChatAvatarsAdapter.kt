/*
 * Shows a row of room avatars from a list of room ids, binding each through ChatAvatarsViewHolder
 * with the session and reporting taps to the listener by room id. insertedItem and removeItem send
 * per-row notifications, while insertedList and clear refresh the whole list.
 */
package com.syvonix.finochatmessage.select.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.select.adapter.holder.ChatAvatarsViewHolder
import org.gallarel.androidsdk.MXSession

internal class ChatAvatarsAdapter(private val activity: Activity,
                                  private val session: MXSession) : RecyclerView.Adapter<ChatAvatarsViewHolder>() {

    private val inflater = LayoutInflater.from(activity)
    private val roomIds: MutableList<String> = ArrayList()
    var listener: OnItemClickListener? = null

    /**
     * The cast holds because roomIds is created as an ArrayList; it returns the backing list
     * itself, so edits made through it send no notifications.
     */
    fun getList(): ArrayList<String> {
        return roomIds as ArrayList<String>
    }

    fun clear() {
        if (roomIds.isNotEmpty()) {
            roomIds.clear()
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return roomIds.size
    }

    /**
     * An id already present is ignored, and the new row is announced at the last index.
     */
    fun insertedItem(roomId: String) {
        if (!roomIds.contains(roomId)) {
            roomIds.add(roomId)
            notifyItemInserted(roomIds.size - 1)
        }
    }

    /**
     * Adds every id as given, without insertedItem's duplicate check; with replace set to false
     * the ids are appended.
     */
    fun insertedList(roomIdList: MutableList<String>, replace: Boolean) {
        if (replace)
            roomIds.clear()
        roomIds.addAll(roomIdList)
        notifyDataSetChanged()
    }

    /**
     * Removes only the first occurrence; an unknown id does nothing.
     */
    fun removeItem(roomId: String) {
        val index = roomIds.indexOf(roomId)
        if (index != -1) {
            roomIds.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun size(): Int {
        return getList().size
    }

    override fun onBindViewHolder(holder: ChatAvatarsViewHolder, position: Int) {
        val roomId = roomIds[position]
        holder.onBind(session, roomId)
        // The listener is read at click time, so one set after binding still receives taps, and a
        // null listener ignores them.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(roomId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatAvatarsViewHolder {
        val view = inflater.inflate(R.layout.item_room_detail_avatar, parent, false)
        return ChatAvatarsViewHolder(view)
    }

    internal interface OnItemClickListener {
        fun onItemClick(roomId: String)
    }
}
