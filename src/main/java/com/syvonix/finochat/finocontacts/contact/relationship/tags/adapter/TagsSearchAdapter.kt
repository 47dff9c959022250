/*
 * Shows tag names that match a search keyword, one row each, and passes the keyword along so rows
 * can highlight it. refreshData swaps the whole list and the keyword together, then redraws every
 * row.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter.holder.TagsSearchHolder

class TagsSearchAdapter(val activity: Activity) : RecyclerView.Adapter<TagsSearchHolder>() {

    private val mList = arrayListOf<CharSequence>()
    private var mKeyWord = ""

    override fun getItemCount() = mList.size

    fun refreshData(result: List<CharSequence>, keyWord: String) {
        mList.clear()
        mList.addAll(result)
        mKeyWord = keyWord
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsSearchHolder {
        // A host activity that does not implement OnResultClickListener yields a null listener, so
        // row clicks then do nothing.
        return TagsSearchHolder(activity.layoutInflater.inflate(R.layout.finocontacts_items_activity_tags_search, parent, false), activity as? OnResultClickListener)
    }

    override fun onBindViewHolder(holder: TagsSearchHolder, position: Int) {
        holder.onBind(mList[position], position == mList.size - 1, mKeyWord)
    }
}
