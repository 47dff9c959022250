/*
 * Shows room summaries as preview items, handing each one to an AvatarViewHolder together with the
 * current session's store for binding. setData replaces the whole list, treats null as empty and
 * redraws every row.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.AvatarViewHolder
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.data.RoomSummary

class ForwardAvatarAdapter(context: Context) :
    RecyclerView.Adapter<AvatarViewHolder>() {

    private val mInflater = LayoutInflater.from(context)
    /**
     * Read once at construction, so a session must be active when the adapter is created or the !!
     * throws.
     */
    private val mStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store
    private var mSummaries = emptyList<RoomSummary>()

    override fun getItemCount(): Int = mSummaries.size

    fun setData(summaries: List<RoomSummary>?) {
        mSummaries = summaries ?: emptyList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        val summary = mSummaries[position]
        holder.onBind(summary, mStore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val view = mInflater.inflate(
            R.layout.finocontacts_item_forward_room_info_preview,
            parent,
            false
        )
        return AvatarViewHolder(view)
    }


}
