/*
 * Shows tag results in a RecyclerView, with every row inflated from one layout and bound by a view
 * holder. refreshData replaces the whole list at once. The same selection list is handed to every
 * view holder, so rows add and remove entries in it directly.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.tags.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.search.tags.model.TagsSearcherViewHolder
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity

class TagsSearcherAdapter(private val activity: BaseActivity, private val requestCode: Int, private val mSelected: ArrayList<TagResult>?) : RecyclerView.Adapter<TagsSearcherViewHolder>() {
    private val mResult: ArrayList<TagResult> = arrayListOf()

    private val mInflater: LayoutInflater = activity.layoutInflater

    override fun getItemCount(): Int = mResult.size

    /**
     * A null list is ignored and the current rows stay; an empty list clears every row.
     */
    fun refreshData(list: List<TagResult>?) {
        if (list == null) {
            return
        }
        mResult.clear()
        mResult.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagsSearcherViewHolder, position: Int) {
        holder.onBind(mResult[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsSearcherViewHolder {
        val viewHolder = mInflater.inflate(R.layout.finocontacts_item_create_group_by_tag, parent, false)
        return TagsSearcherViewHolder(viewHolder, activity, requestCode, mSelected)
    }

}
