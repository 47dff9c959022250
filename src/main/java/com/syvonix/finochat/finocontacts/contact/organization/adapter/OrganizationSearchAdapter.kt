/*
 * Shows a list of FriendAdding search results. addAll replaces the whole list and rebinds it,
 * while removeAll empties it with a range-removal notice. Each row is inflated from the add-friend
 * search layout, and tapping it opens that user's profile.
 */
package com.syvonix.finochat.finocontacts.contact.organization.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.organization.holder.OrganizationSearchHolder
import com.syvonix.finochat.model.contact.FriendAdding

class OrganizationSearchAdapter(val activity: Activity) :
    RecyclerView.Adapter<OrganizationSearchHolder>() {

    private val mItems: MutableList<FriendAdding> = arrayListOf()

    fun addAll(list: List<FriendAdding>) {
        // Clearing first makes addAll a replace, not an append, so results from an older search
        // never mix with new ones.
        mItems.clear()
        mItems.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrganizationSearchHolder {
        return OrganizationSearchHolder(
            activity.layoutInflater.inflate(
                R.layout.finocontacts_item_add_friend_search,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: OrganizationSearchHolder, position: Int) {
        holder.onBind(mItems[position])
    }

    fun removeAll() {
        // The size is read before clear because notifyItemRangeRemoved needs the number of rows
        // that were shown. With 5 results, this sends notifyItemRangeRemoved(0, 5).
        val count = mItems.size
        mItems.clear()
        notifyItemRangeRemoved(0, count)
    }
}
