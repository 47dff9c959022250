/*
 * Backs a RecyclerView of friend-search results, inflating one row layout for every item and
 * giving each holder the adapter's mode and optional callback. The owner replaces the whole list
 * with addAll or empties it with removeAll.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FriendViewHolder
import com.syvonix.finochat.model.contact.FriendAdding

class FriendAddingAdapter(activity: Activity, private val mMode: Int) : RecyclerView.Adapter<FriendViewHolder>() {
    private val mItems = ArrayList<FriendAdding>()

    private val mInflater: LayoutInflater = LayoutInflater.from(activity)

    private var mCallback: ContactsCallback? = null

    init {
        // In SELECTOR_SEARCHER mode the activity must implement ContactsCallback, or this cast
        // throws at construction. In NEW_FRIEND mode holders get a null callback.
        if (mMode == SELECTOR_SEARCHER) {
            mCallback = activity as ContactsCallback
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        val view: View =
            mInflater.inflate(R.layout.finocontacts_item_add_friend_search, parent, false)
        return FriendViewHolder(view, mMode, mCallback)
    }

    override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
        holder.onBind(mItems[position])
    }

    override fun getItemCount(): Int = mItems.size

    fun addAll(list: List<FriendAdding>) {
        // Replaces the items instead of appending, then redraws every row.
        mItems.clear()
        mItems.addAll(list)
        notifyDataSetChanged()
    }

    fun removeAll() {
        // The size is read before clearing so the notice covers every removed row: 5 items give
        // notifyItemRangeRemoved(0, 5).
        val size = mItems.size
        mItems.clear()
        notifyItemRangeRemoved(0, size)
    }

    companion object {
        const val NEW_FRIEND = 0x00000101
        const val SELECTOR_SEARCHER = 0x00000102
    }

    /**
     * Source-only, so lint can check mode arguments against the two constants.
     */
    @IntDef(NEW_FRIEND, SELECTOR_SEARCHER)
    @Retention(AnnotationRetention.SOURCE)
    annotation class FRIEND_MODE
}
