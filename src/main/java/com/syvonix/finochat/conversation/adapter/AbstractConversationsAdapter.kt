/*
 * Base RecyclerView adapter for conversation lists that turns DiffUtil results into item
 * notifications and keeps the list at the top when rows arrive at position 0. It keeps the
 * attached RecyclerView in a field that is set on attach and cleared on detach, so the scroll
 * helpers do nothing while detached. Subclasses supply the data, show or hide the network error,
 * and take the EventCallback that receives invitation actions and popup-menu requests.
 */
package com.syvonix.finochat.conversation.adapter

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.conversation.adapter.holder.BaseViewHolder
import com.syvonix.finochat.conversation.model.BaseModel
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

abstract class AbstractConversationsAdapter<VH : BaseViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * Null whenever the adapter is not attached; every scroll helper reaches it through safe
     * calls.
     */
    var recyclerView: RecyclerView? = null

    abstract fun showNetworkError()
    abstract fun hideNetworkError()
    abstract fun setEventCallback(callback: EventCallback)
    abstract fun setData(data: List<BaseModel>)

    /**
     * Calculates the diff on the calling thread, then forwards each reported update as the
     * matching notify call on this adapter.
     */
    fun dispatchChanges(callback: DiffUtil.Callback) {
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onChanged(position: Int, count: Int, payload: Any?) {
                notifyItemRangeChanged(position, count, payload)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                // A move is signalled as a removal followed by an insertion; when the target is 0,
                // the list may follow the row to the top.
                notifyItemRemoved(fromPosition)
                notifyItemInserted(toPosition)
                if (toPosition == 0) {
                    scrollToTop()
                }
            }

            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
                // An insertion at position 0 scrolls up only if scrollToTop's visibility check
                // passes.
                if (position == 0) {
                    scrollToTop()
                }
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }
        })
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    fun scrollToPosition(position: Int) {
        // Negative positions, such as a -1 index, are ignored instead of being passed to the
        // RecyclerView.
        if (position < 0) {
            return
        }
        recyclerView?.scrollToPosition(position)
    }

    // Only jumps to the top when the list is already showing its first items.
    fun scrollToTop(){
        val layoutManager = recyclerView?.layoutManager as LinearLayoutManager?
        if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() < 2) {
            layoutManager.scrollToPosition(0)
        }
    }

    fun smoothScrollToPosition(position: Int) {
        if (position < 0) {
            return
        }
        recyclerView?.smoothScrollToPosition(position)
    }

    /**
     * Invitation callbacks take a nullable room id, user id and group flag, so implementers must
     * handle nulls.
     */
    interface EventCallback {
        fun onAcceptInvitation(session: MXSession, roomId: String?, userId: String?, isGroup: Boolean?)

        fun onRejectInvitation(session: MXSession, roomId: String?, userId: String?, isGroup: Boolean?)

        fun displayPopupMenu(
            room: Room,
            roomSummary: RoomSummary,
            view: View,
            isPinRoom: Boolean
        )
    }
}
