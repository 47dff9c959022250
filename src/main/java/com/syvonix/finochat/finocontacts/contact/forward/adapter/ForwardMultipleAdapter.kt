/*
 * Lists candidate rooms with a visible checkbox on each, and reports taps to an OnChangeListener
 * instead of changing the selection itself. Rows only read the shared selectedList to set their
 * checkbox, and this adapter never modifies it. That list therefore changes only if the listener's
 * onAdded and onRemoved handlers update it.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsViewHolder
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.RoomSummary

class ForwardMultipleAdapter(
    private val context: Context,
    private val listener: OnChangeListener,
    private val selectedList: ArrayList<RoomSummary>
) :
        RecyclerView.Adapter<ContactsViewHolder>() {

    /**
     * The adapter's own copy of the displayed rooms, refilled by setData; row positions index into
     * this list.
     */
    private val mRooms = ArrayList<RoomSummary>()
    private val mStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
    private val mInflater by lazy { LayoutInflater.from(context) }


    override fun getItemCount(): Int = mRooms.size


    fun setData(list: List<RoomSummary>?, itemMoved: Boolean = false) {
        // A null list is ignored, keeping the current rows and sending no notification.
        if (list == null) return
        // The old size is captured before clearing so that the removal covers every previous row;
        // for example, 5 old and 3 new rows give remove(0, 5) followed by insert(0, 3).
        val removed = mRooms.size
        mRooms.clear()
        mRooms.addAll(list)
        // With itemMoved, the old rows are reported as removed and the new ones as inserted at
        // position 0 instead of triggering a full refresh.
        if (itemMoved) {
            notifyItemRangeRemoved(0, removed)
            notifyItemRangeInserted(0, list.size)
        } else notifyDataSetChanged()
    }

    fun unSelect(summary: RoomSummary) {
        // Redraws the row so its checkbox is re-read from the selection, then informs the
        // listener.
        notifyItemChanged(mRooms.indexOf(summary))
        listener.onRemoved(summary)
    }

    override fun onBindViewHolder(holder: ContactsViewHolder, position: Int) {
        val summary = mRooms[position]
        val room = mStore.getRoom(summary.roomId)
        holder.externalMark(room?.directUserId)
        if (room != null) {
            ImageLoaders.roomAvatarLoader()
                    .load(context, ServiceFactory.getInstance().sessionManager.currentSession!!, room, holder.avatar)
        } else {
            holder.avatar.setImageDrawable(null)
        }
        holder.name.text = RoomUtils.getRoomDisplayName(context, ServiceFactory.getInstance().sessionManager.currentSession!!, room)
        val checked = selectedList.contains(summary)
        holder.checkBox.isChecked = checked
        // The click tests the selection at tap time rather than reusing the bound value, because
        // the list may have changed since binding. The checkbox is flipped before the listener
        // runs.
        holder.itemView.setOnClickListener {
            if (selectedList.contains(summary)) {
                holder.checkBox.isChecked = false
                listener.onRemoved(summary)
            } else {
                holder.checkBox.isChecked = true
                listener.onAdded(summary)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactsViewHolder {
        val view = mInflater.inflate(
                R.layout.finocontacts_item_contacts,
                parent, false
        )
        return ContactsViewHolder(view)
                .also {
                    it.checkBox.visibility = View.VISIBLE
                }
    }
}
