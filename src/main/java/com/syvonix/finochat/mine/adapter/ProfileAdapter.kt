package com.syvonix.finochat.mine.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.mine.model.ProfileItem
import com.syvonix.finochat.mine.model.ProfileViewHolder

class ProfileAdapter(mActivity: Activity) : RecyclerView.Adapter<ProfileViewHolder>() {

    private val mInflater: LayoutInflater = mActivity.layoutInflater
    private var mItems: List<ProfileItem>? = null

    override fun getItemCount(): Int {
        return mItems?.size ?: 0
    }

    /**
     * A null or empty list is ignored and the current items stay. Otherwise the list replaces them:
     * the old rows are reported as removed and the new ones as inserted from position 0.
     */
    fun insertData(mItems: List<ProfileItem>?) {
        if (!mItems.isNullOrEmpty()) {
            notifyItemRangeRemoved(0, getItemCount())
            this.mItems = mItems
            notifyItemRangeInserted(0, this.mItems!!.size)
        }
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        // Safe to unwrap: binding only happens when getItemCount() is above 0, which needs mItems
        // to be non-null.
        holder.onBind(mItems!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = mInflater.inflate(R.layout.fc_item_personal_detail, parent, false)
        return ProfileViewHolder(view)
    }
}
