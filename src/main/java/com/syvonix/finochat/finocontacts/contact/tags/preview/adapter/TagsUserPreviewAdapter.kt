/*
 * Backs the tag member list. It keeps its own copy of the wrappers, which arrive already sorted by
 * first letter, and binds one row per wrapper. A row gets a letter header only if it is the first
 * row with that letter, and its bottom divider is hidden on the last row of each letter group.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.preview.model.TagUsersWrapper
import com.syvonix.finochat.finocontacts.contact.tags.preview.model.TagsUsersPreviewViewHolder
import com.syvonix.finochat.modules.base.BaseActivity

import java.util.Locale

class TagsUserPreviewAdapter(val activity: BaseActivity) : RecyclerView.Adapter<TagsUsersPreviewViewHolder>() {
    /**
     * Replaced in full by setData; the activity also reads it to label its floating header.
     */
    val mWrappers = ArrayList<TagUsersWrapper>()

    private val inflater: LayoutInflater = activity.layoutInflater

    /**
     * The ASCII of a letter.
     */
    fun getASCIIForPosition(position: Int): Int {
        // Returns the character code of the row's first letter, or -1 past the end; a row lettered
        // "B" gives 66.
        return if (mWrappers.isEmpty() || position >= mWrappers.size) -1
        else {
            val identity = mWrappers[position]
            identity.firstLetter[0].code
        }
    }

    override fun getItemCount(): Int = mWrappers.size

    /**
     * Get the position for section.
     */
    fun getPositionForASCII(section: Int): Int {
        if (mWrappers.isEmpty()) {
            return -1
        }

        val count = itemCount
        // This is a linear scan, so in a sorted list the first match is the start of that letter's
        // group.
        for (i in 0 until count) {
            val sortStr = mWrappers[i].firstLetter.uppercase(Locale.getDefault())
            val firstChar = sortStr[0]
            if (firstChar.code == section) {
                return i
            }
        }

        return -1
    }

    fun setData(data: List<TagUsersWrapper>) {
        mWrappers.clear()
        mWrappers.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagsUsersPreviewViewHolder, position: Int) {
        val user = mWrappers[position]
        holder.onBind(user, isCatalogVisible(position), isBottomDividerVisible(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsUsersPreviewViewHolder {
        val itemView = inflater.inflate(R.layout.finocontacts_item_tag_user_preview, parent, false)
        return TagsUsersPreviewViewHolder(itemView)
    }

    /**
     * For letters A, A, B this is true at 0 and 2 and false at 1.
     */
    private fun isCatalogVisible(position: Int): Boolean {
        return position == getPositionForASCII(getASCIIForPosition(position))
    }

    /**
     * For letters A, A, B the divider shows only at 0, because row 1 is followed by the B header
     * and row 2 is last.
     */
    private fun isBottomDividerVisible(position: Int): Boolean {
        return position < mWrappers.size - 1 && !isCatalogVisible(position + 1)
    }

}
