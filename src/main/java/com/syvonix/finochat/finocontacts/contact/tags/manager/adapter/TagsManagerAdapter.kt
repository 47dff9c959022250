/*
 * Feeds a RecyclerView of tag members held as FriendWrapper rows. Each row is bound through
 * TagsManagerViewHolder with two layout flags worked out from neighbouring rows. A letter header
 * shows only on the first row with a given first letter. A bottom divider shows only when a next
 * row exists and has no header. setData replaces the whole list, and removeData drops the single
 * row equal to the given wrapper, where equality compares toFcid.
 */
package com.syvonix.finochat.finocontacts.contact.tags.manager.adapter

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.manager.model.FriendWrapper
import com.syvonix.finochat.finocontacts.contact.tags.manager.model.TagsManagerViewHolder
import java.util.Locale

class TagsManagerAdapter(val activity: Activity) : RecyclerView.Adapter<TagsManagerViewHolder>() {

    private var mList = mutableListOf<FriendWrapper>()

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: TagsManagerViewHolder, position: Int) {
        holder.onBind(
            mList[position],
            isCatalogVisible(position),
            isBottomDividerVisible(position),
            activity
        )
    }

    fun removeData(wrapper: FriendWrapper) {
        val index = mList.indexOf(wrapper)
        mList.removeAt(index)
        notifyItemRemoved(index)
    }

    fun setData(list: List<FriendWrapper>) {
        mList.clear()
        mList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * 确认首字母位置
     */
    fun getPositionForASCII(ascii: Int): Int {
        if (mList.isEmpty()) {
            return -1
        } else {
            mList.forEachIndexed { i, it ->
                val s = it.firstLetter.uppercase(Locale.getDefault())
                if (s[0].code == ascii) {
                    return i
                }
            }
        }
        return -1
    }

    private fun getASCIIForPosition(position: Int): Int {
        return if (mList.isEmpty() || position >= mList.size) {
            -1
        } else {
            mList[position].firstLetter.uppercase(Locale.getDefault())[0].code
        }
    }

    /**
     * True only for the first row carrying its letter, so for rows with letters A, A, B headers
     * show at 0 and 2.
     */
    private fun isCatalogVisible(position: Int): Boolean {
        return position == getPositionForASCII(getASCIIForPosition(position))
    }

    private fun isBottomDividerVisible(position: Int): Boolean {
        // With letters A, A, B, row 0 gets a divider, row 1 does not because row 2 has a header,
        // and row 2 is last.
        return position < mList.size - 1 && !isCatalogVisible(position + 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsManagerViewHolder {
        return TagsManagerViewHolder(
            activity.layoutInflater.inflate(
                R.layout.finocontacts_item_tag_manager,
                parent,
                false
            )
        )
    }

}
