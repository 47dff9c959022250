/*
 * Shows a removable list of TagUser rows, each with an avatar loaded by user id and the remark as
 * its name. The host activity fills it through refreshData. A row's delete icon drops that user
 * from the shown list. If the activity implements UsersPreviewSearcherCallback, the adapter also
 * reports the user through onRemove so the activity can drop it from its own list.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.result.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.search.result.model.UsersPreviewSearcherCallback
import com.syvonix.finochat.finocontacts.contact.tags.search.result.model.UsersSearcherViewHolder
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class UsersPreviewSearcherAdapter(val activity: BaseActivity) : RecyclerView.Adapter<UsersSearcherViewHolder>() {

    private val mInflater: LayoutInflater = activity.layoutInflater
    private val mResult = arrayListOf<TagUser>()

    override fun getItemCount(): Int {
        return mResult.size
    }

    /**
     * A null list is ignored and keeps the current rows, while an empty list clears them.
     */
    fun refreshData(list: List<TagUser>?) {
        list ?: return
        mResult.clear()
        mResult.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: UsersSearcherViewHolder, position: Int) {
        val user = mResult[position]
        ImageLoaders.userAvatarLoader().loadByUserId(holder.avatar.context, user.toFcid, holder.avatar)
        holder.name.text = user.remark
        holder.delete.setOnClickListener {
            // Removes the first entry equal to user rather than the one at a position, so the
            // index bound earlier need not still be current.
            mResult.remove(user)
            if (activity is UsersPreviewSearcherCallback) {
                activity.onRemove(user)
            }
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UsersSearcherViewHolder {
        return UsersSearcherViewHolder(
                mInflater.inflate(R.layout.finocontacts_item_tags_result, parent, false)
        )
    }
}
