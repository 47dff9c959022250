/*
 * Shows a list of ProfileItem rows in a RecyclerView. insertData swaps in a whole new list, and
 * onCreateViewHolder inflates one row layout for each holder. onBindViewHolder then hands the item
 * at each position to the holder's onBind.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.profile.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.profile.model.ProfileItem
import com.syvonix.finochat.finocontacts.contact.relationship.profile.model.ProfileViewHolder

class ProfileAdapter(private val mActivity: Activity) : RecyclerView.Adapter<ProfileViewHolder>() {
    /**
     * Stays null until insertData gets a non-empty list, so getItemCount reports 0 until then.
     */
    private var mItems: List<ProfileItem>? = null
    private val mInflater: LayoutInflater = mActivity.layoutInflater

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    /**
     * A null or empty list is ignored and any current items stay. Otherwise the current items are
     * reported as removed and every new item as inserted at position 0.
     */
    fun insertData(items: List<ProfileItem>?) {
        items?.let {
            if (it.isEmpty()) {
                return
            }

            // The removal is reported with the old count before the list is swapped, so the range
            // matches what was shown; for example, 3 old rows are removed and then 5 new ones are
            // inserted.
            notifyItemRangeRemoved(0, getItemCount())
            this.mItems = it
            notifyItemRangeInserted(0, it.size)
        }
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        holder.onBind(mItems!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = mInflater.inflate(R.layout.finocontacts_item_org_personal_detail, parent, false)
        return ProfileViewHolder(mActivity, view)
    }

}
