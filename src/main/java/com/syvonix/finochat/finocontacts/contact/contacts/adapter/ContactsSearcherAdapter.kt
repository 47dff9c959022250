/*
 * RecyclerView adapter for contact search results, holding its own copy of the rows, which setData
 * replaces wholesale and removeAll empties. Every row holder it creates gets the same
 * selectedUsers list, change listener, stranger flag and status, so selection state lives outside
 * the adapter. The status also decides, once per created holder, whether the row's check box is
 * shown.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.viewHolder.ContactsSearchHolder
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult

class ContactsSearcherAdapter(
        activity: Activity, private val selectedUsers: ArrayList<String>,
        private val listener: OnChangeListener, private val isStrangerSelectable: Boolean = true,
        private val status: Int
) : RecyclerView.Adapter<ContactsSearchHolder>() {
    private val mInflater: LayoutInflater
    /**
     * Backing list for the rows; it is only changed through removeAll and setData, which both
     * notify the RecyclerView.
     */
    private val mUsers = ArrayList<ContactSearchResult>()

    init {
        mInflater = activity.layoutInflater
    }

    override fun getItemCount(): Int {
        return mUsers.size
    }

    fun removeAll() {
        // The size must be read before clear(), otherwise the removal notice would cover zero rows
        // and the list would keep showing stale rows.
        val size = mUsers.size
        mUsers.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun setData(users: List<ContactSearchResult>) {
        mUsers.clear()
        mUsers.addAll(users)
        // A full refresh is used because the new list may differ from the old one in length and
        // order.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContactsSearchHolder, i: Int) {
        // The holder is passed in together with the result it should show.
        holder.onBind(holder, mUsers[i])
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ContactsSearchHolder {
        val holder = ContactsSearchHolder(mInflater.inflate(R.layout.finocontacts_item_forward_search_result, parent, false), selectedUsers,
                listener, isStrangerSelectable, status)
        // The check box is hidden in status 513
        holder.checkBox?.isVisible = status != SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD
        return holder
    }

}
