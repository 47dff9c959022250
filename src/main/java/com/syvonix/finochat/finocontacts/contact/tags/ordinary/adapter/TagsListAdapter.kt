/*
 * Shows a sorted list of tag results in a RecyclerView. The owning screen pushes data through
 * setDataChanged, which copies and sorts it before a full refresh. Each row holder is given the
 * activity, an optional callback and the fragmentType string passed in at construction.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.TagInfoViewHolder
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.TagsCallback
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools.TagResultComparator
import com.syvonix.finochat.model.tags.TagResult

import java.util.Collections

class TagsListAdapter(private val activity: Activity, private val fragmentType: String) : RecyclerView.Adapter<TagInfoViewHolder>() {

    private val mInflater: LayoutInflater by lazy { activity.layoutInflater }

    private val mList: ArrayList<TagResult> = arrayListOf()
    private var callback: TagsCallback? = null

    init {
        // The callback is set only when the host activity implements TagsCallback; otherwise every
        // holder receives null.
        if (activity is TagsCallback) {
            callback = activity
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun setDataChanged(list: List<TagResult>?) {
        // A null list is ignored and the current rows stay, while an empty list clears them. Items
        // are copied into mList first, so the sort never reorders the caller's list.
        if (list == null)
            return
        mList.clear()
        mList.addAll(list)
        Collections.sort(mList, TagResultComparator())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagInfoViewHolder, position: Int) {
        holder.onBind(mList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagInfoViewHolder {
        val view = mInflater.inflate(R.layout.finocontacts_item_create_group_by_tag, parent, false)
        return TagInfoViewHolder(view, activity, callback, fragmentType)
    }

}
