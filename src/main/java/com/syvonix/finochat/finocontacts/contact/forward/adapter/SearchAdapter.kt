/*
 * Shows a mixed list of forward-search results in a RecyclerView: catalog headings, contacts,
 * conversations and "more" rows. Each result's type string chooses a view type, onCreateViewHolder
 * turns that into a matching holder, and each holder binds its own result. The item listener, the
 * optional change listener and the shared selectedList are passed to contact and conversation
 * holders, so selection state lives in that list rather than in the adapter. setData replaces the
 * rows, and unSelect reports a removal and redraws the row for that summary.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.BaseResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.CatalogResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.ContactsResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.ConversationResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder.MoreResultHolder
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.ConversationSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.FilterType
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory

import java.util.ArrayList

import org.gallarel.androidsdk.data.RoomSummary

class SearchAdapter(val context: Context,
                    private val itemListener: OnItemClickListener,
                    private val changeListener: OnChangeListener? = null,
                    private val selectedList: ArrayList<RoomSummary>? = null) : RecyclerView.Adapter<BaseResultHolder>() {

    private var mResults: ArrayList<BaseSearchResult> = ArrayList()

    /**
     * Copied into each MoreResultHolder only when the holder is created, so it must be set before
     * "more" rows are first laid out.
     */
    var moreClickListener: MoreClickListener? = null

    /**
     * Made on first use from the constructor's context; the conversation branch of getHolder calls
     * LayoutInflater.from itself instead.
     */
    private val mInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    interface OnItemClickListener {
        fun onContactClick(userId: String)
        fun onGroupClick(groupId: String)
    }

    /**
     * Ids are the row positions, so an id belongs to a position rather than to a result.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Unknown type strings map to VIEW_TYPE_DEFAULT, and both "chat" and the default reach the
     * else branch of getHolder, so both are shown as conversation rows.
     */
    override fun getItemViewType(position: Int): Int {
        return when (mResults[position].type) {
            "catalog" -> VIEW_TYPE_CATALOG
            "chat" -> VIEW_TYPE_CHAT
            "contact" -> VIEW_TYPE_CONTACT
            "more" -> VIEW_TYPE_MORE
            else -> VIEW_TYPE_DEFAULT
        }
    }

    private fun getHolder(group: ViewGroup, viewType: Int,
                          listener: OnItemClickListener, changeListener: OnChangeListener? = null
                          , selectedList: ArrayList<RoomSummary>? = null): BaseResultHolder {
        when (viewType) {
            VIEW_TYPE_CATALOG -> {
                val view = mInflater.inflate(R.layout.finocontacts_item_forward_search_result_catalog, group, false)
                return CatalogResultHolder(view)
            }
            VIEW_TYPE_CONTACT -> {
                val view = mInflater.inflate(R.layout.finocontacts_item_forward_search_result, group, false)
                return ContactsResultHolder(view, listener, changeListener, selectedList)
            }
            VIEW_TYPE_MORE -> {
                val view = mInflater.inflate(R.layout.finocontacts_item_forward_search_result_more, group, false)
                return MoreResultHolder(view).apply {
                    this.listener = moreClickListener
                }
            }
            else -> {
                val viewGroup = LayoutInflater.from(context).inflate(R.layout.finocontacts_item_forward_search_group, group, false)
                return ConversationResultHolder(viewGroup, listener, changeListener, selectedList)
            }
        }
    }

    override fun getItemCount(): Int = mResults.size

    override fun onBindViewHolder(holder: BaseResultHolder, position: Int) {
        holder.onBind(mResults[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseResultHolder {
        return getHolder(parent, viewType, itemListener, changeListener, selectedList)
    }

    fun setData(list: List<BaseSearchResult>?) {
        // A null or empty list clears the rows; the old size is read before clear so the removal
        // covers every row shown, e.g. 5 old rows give notifyItemRangeRemoved(0, 5).
        if (list.isNullOrEmpty()) {
            val size = mResults.size
            mResults.clear()
            notifyItemRangeRemoved(0, size)
            return
        }
        // A non-empty list replaces the contents and redraws everything, as no diff against the
        // old list is made.
        mResults.clear()
        mResults.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * The change listener is told first, then only the first row whose summary equals summary is
     * redrawn, so its holder re-reads selectedList. Contact rows hold no summary: it is found
     * through the friend's roomId in the database and the current session's store, which must
     * exist because of !!.
     */
    fun unSelect(summary: RoomSummary) {
        changeListener?.onRemoved(summary)
        for (i in mResults.indices) {
            val result = mResults[i]
            if (result is ContactSearchResult) {
                val roomId = DbService.daoSession.friendDao.load(result.userId)?.roomId
                if (ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getSummary(roomId) == summary) {
                    notifyItemChanged(i)
                    break
                }
            } else if (result is ConversationSearchResult) {
                if (result.summary == summary) {
                    notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * Keys returned by getItemViewType and matched in getHolder.
     */
    companion object {
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_CATALOG = 1
        private const val VIEW_TYPE_CHAT = 2
        private const val VIEW_TYPE_CONTACT = 3
        private const val VIEW_TYPE_MORE = 4
    }

    /**
     * Raised by a "more" row with a FilterType value and the search keyword.
     */
    interface MoreClickListener{

        fun onMoreClicked(@FilterType type: String,keyword: String)

    }
}
