/*
 * Holds the users picked so far and lists each with avatar, name and a delete button. Callers
 * append rows with insertData, replace them with refreshData and read the live list through
 * dataList. A delete tap removes that user from the same list and rewrites the action bar title
 * with the remaining count.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.TagsResultViewHolder
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

class TagsResultAdapter(val activity: AppCompatActivity) : RecyclerView.Adapter<TagsResultViewHolder>() {

    internal val mResult = arrayListOf<TagUser>()

    private val mInflater: LayoutInflater = activity.layoutInflater

    /**
     * Returns mResult itself rather than a copy.
     */
    val dataList: ArrayList<TagUser>
        get() = mResult

    override fun getItemCount(): Int {
        return mResult.size
    }

    fun insertData(userList: List<TagUser>) {
        val start = mResult.size
        mResult.addAll(userList)
        // Reports only the appended range: with 5 rows and 3 new users, positions 5 to 7 are
        // notified as inserted.
        notifyItemRangeInserted(start, userList.size)
    }

    fun refreshData(userList: List<TagUser>) {
        mResult.clear()
        mResult.addAll(userList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: TagsResultViewHolder, position: Int) {
        val user = mResult[position]
        ImageLoaders.userAvatarLoader()
                .loadByUserId(holder.avatar.context, user.toFcid, holder.avatar)
        // Shows the remark when it is non-empty, otherwise falls back to toFcid.
        holder.name.text = if (user.remark.isNullOrEmpty()) user.toFcid else user.remark

        // Taps within 200 ms of an accepted tap are dropped. The index is looked up at tap time
        // because earlier deletions can shift this user's row after it was bound.
        RxView.clicks(holder.delete).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe {
            val indexOf = mResult.indexOf(user)
            mResult.removeAt(indexOf)
            notifyItemRemoved(indexOf)
            activity.supportActionBar?.title = "已选择(${mResult.size})"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsResultViewHolder {
        val view = mInflater.inflate(R.layout.finocontacts_item_tags_result, parent, false)
        return TagsResultViewHolder(view)
    }

}
