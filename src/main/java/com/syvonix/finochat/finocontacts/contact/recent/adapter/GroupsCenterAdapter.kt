/*
 * Feeds a RecyclerView of room rows. setData stores a list of room summaries, onCreateViewHolder
 * inflates the recent-contacts row layout, and GroupViewHolder.onBind draws each row using one
 * store taken from the current session.
 */
package com.syvonix.finochat.finocontacts.contact.recent.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary

class GroupsCenterAdapter(context: Context) : RecyclerView.Adapter<GroupViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mSummaries: List<RoomSummary>? = null
    /**
     * Read once when the adapter is built. A current session must exist then, as the !! throws
     * otherwise.
     */
    private val store = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.dataHandler.store

    override fun getItemCount(): Int {
        return mSummaries?.size ?: 0
    }

    fun setData(summaries: List<RoomSummary>?) {
        // A null or empty list is ignored, so the rows already shown stay and this method cannot
        // clear them.
        if (!summaries.isNullOrEmpty()) {
            this.mSummaries = summaries
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val item = mSummaries!![position]
        holder.onBind(item, store)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val itemView = mInflater.inflate(R.layout.finocontacts_item_recent_contacts, parent, false)
        return GroupViewHolder(itemView)
    }
}
