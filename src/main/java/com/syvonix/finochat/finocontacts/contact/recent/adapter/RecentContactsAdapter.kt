/*
 * Works like the group list: setData stores room summaries and each row is drawn through
 * RecentViewHolder.bindRecent, so a tap opens a profile rather than a room.
 */
package com.syvonix.finochat.finocontacts.contact.recent.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.services.ServiceFactory

import org.gallarel.androidsdk.data.RoomSummary

class RecentContactsAdapter(context: Context) : RecyclerView.Adapter<RecentViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mSummaries: List<RoomSummary>? = null
    /**
     * Fixed for the adapter's lifetime; every bind gets this same store.
     */
    private val store = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.dataHandler.store

    override fun getItemCount(): Int {
        return mSummaries?.size ?: 0
    }

    fun setData(summaries: List<RoomSummary>?) {
        if (!summaries.isNullOrEmpty()) {
            this.mSummaries = summaries
            notifyDataSetChanged()
        }
    }

    /**
     * getItemCount returns 0 until setData stores a non-empty list, so RecyclerView binds nothing
     * before that and the !! finds a list.
     */
    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        val item = mSummaries!![position]
        holder.bindRecent(item, store)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val itemView = mInflater.inflate(R.layout.finocontacts_item_recent_contacts, parent, false)
        return RecentViewHolder(itemView)
    }
}
