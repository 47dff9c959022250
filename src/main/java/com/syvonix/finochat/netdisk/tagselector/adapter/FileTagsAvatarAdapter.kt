/*
 * Keeps an ordered list of selected user ids and shows each one as an avatar row, handing the id
 * to the holder's onBind. Callers change the list through add, addAll, remove and clear, and each
 * of these sends RecyclerView a change notice.
 */
package com.syvonix.finochat.netdisk.tagselector.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.holder.FileAvatarHolder

class FileTagsAvatarAdapter(activity: Activity) :
    RecyclerView.Adapter<FileAvatarHolder>() {
    private val inflater = LayoutInflater.from(activity)
    private var mSelectedUsers: ArrayList<String> = arrayListOf()

    override fun onBindViewHolder(holder: FileAvatarHolder, position: Int) {
        holder.onBind(mSelectedUsers[position])
    }

    override fun getItemCount(): Int = mSelectedUsers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileAvatarHolder {
        val inflate = inflater.inflate(R.layout.fc_item_room_detail_avatar, parent, false)
        return FileAvatarHolder(inflate)
    }

    /**
     * Returns the live backing list, so any change the caller makes to it skips the adapter's
     * notifications.
     */
    fun get(): ArrayList<String> {
        return mSelectedUsers
    }

    /**
     * An id that is already present is ignored, so add never inserts the same id twice.
     */
    fun add(userId: String) {
        if (mSelectedUsers.contains(userId)) {
            return
        }
        mSelectedUsers.add(userId)
        notifyItemInserted(mSelectedUsers.size - 1)
    }

    fun addAll(list: List<String>, replace: Boolean) {
        if (replace) {
            mSelectedUsers.clear()
        }
        mSelectedUsers.addAll(list)
        notifyDataSetChanged()
    }

    fun remove(userId: String) {
        // The index is found before removal and then reported. For example, removing "b" from [a,
        // b, c] notifies position 1.
        val indexOf = mSelectedUsers.indexOf(userId)
        if (indexOf == -1) {
            return
        }
        mSelectedUsers.removeAt(indexOf)
        notifyItemRemoved(indexOf)
    }

    fun clear() {
        notifyItemRangeRemoved(0, mSelectedUsers.size)
        mSelectedUsers.clear()
    }

}
