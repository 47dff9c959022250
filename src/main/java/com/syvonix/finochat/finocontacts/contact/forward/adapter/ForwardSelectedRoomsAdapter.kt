/*
 * Shows the selected rooms as avatars, working directly on a selection list passed in by the
 * caller, so adding, removing and clearing change that list as well as the display. Each mutator
 * pairs its list change with the matching fine-grained notify call. Taps go to an optional
 * listener along with the row's current position.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.modules.room.detail.model.RoomDetailViewHolder
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.RoomSummary

class ForwardSelectedRoomsAdapter(
    val context: Context,
    private val selectedList: ArrayList<RoomSummary>
) :
    RecyclerView.Adapter<RoomDetailViewHolder>() {

    private val mInflater by lazy(LazyThreadSafetyMode.NONE) { LayoutInflater.from(context) }
    private val store = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store

    var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(summary: RoomSummary, position: Int)
    }

    fun addSummary(summary: RoomSummary) {
        selectedList.add(summary)
        // The summary is appended, so its position is the last index after adding.
        notifyItemInserted(selectedList.size - 1)
    }

    fun clear() {
        val size = selectedList.size
        selectedList.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = selectedList.size

    fun removeSummary(summary: RoomSummary) {
        // The index is read before removal, since the summary can no longer be found afterwards.
        val indexOf = selectedList.indexOf(summary)
        selectedList.remove(summary)
        notifyItemRemoved(indexOf)
    }

    override fun onBindViewHolder(holder: RoomDetailViewHolder, position: Int) {
        val summary = selectedList[position]
        val room = store.getRoom(summary.roomId)
        holder.setAvatar(room)
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time, so it reflects removals made after this row
            // was bound.
            listener?.onItemClick(summary, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomDetailViewHolder {

        val view = mInflater.inflate(
            R.layout.item_room_detail_avatar,
            parent,
            false
        )
        return RoomDetailViewHolder(view)
    }
}
