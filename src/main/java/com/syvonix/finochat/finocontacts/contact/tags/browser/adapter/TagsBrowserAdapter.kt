/*
 * Backs a RecyclerView of TagResult rows. setData replaces the whole list and triggers a full
 * rebind, onCreateViewHolder inflates each item into a TagHolder, and onBindViewHolder passes the
 * activity and that row's TagResult to TagHolder.onBind. getPositionByChar lets callers jump to
 * the row for a given letter.
 */
package com.syvonix.finochat.finocontacts.contact.tags.browser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.browser.model.TagHolder
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity

class TagsBrowserAdapter(val activity: BaseActivity) : RecyclerView.Adapter<TagHolder>() {
    private val mInflater: LayoutInflater = activity.layoutInflater
    private var mTags = arrayListOf<TagResult>()

    override fun getItemCount(): Int = mTags.size

    /**
     * Linear scan comparing the first character of each row's letter, ignoring case; returns the
     * first match, e.g. letters "a","B","b" with 'b' gives 1, and -1 when empty or unmatched.
     */
    fun getPositionByChar(char: Char): Int {
        if (mTags.isEmpty()) {
            return -1
        }
        mTags.forEachIndexed { index, s ->
            if (s.letter[0].equals(char, true)) {
                return index
            }
        }
        return -1
    }

    fun setData(tags: List<TagResult>?) {
        // A null list is ignored and keeps the current rows, while an empty list clears them.
        tags ?: return
        mTags.clear()
        mTags.addAll(tags)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagHolder, position: Int) {
        holder.onBind(activity, mTags[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagHolder {
        val view: View = mInflater.inflate(
            R.layout.finocontacts_item_tag,
            parent,
            false
        )
        return TagHolder(view)
    }
}
