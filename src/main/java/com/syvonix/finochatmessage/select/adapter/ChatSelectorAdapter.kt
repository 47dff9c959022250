/*
 * Lists room summaries for choosing chats, with or without multi-selection, and relays each
 * holder's click, select and unselect events to a single EventCallback. Each new holder gets this
 * adapter as its callback, and the overrides forward to the callback set through setEventCallback.
 * With no callback set, events are dropped and onItemSelected returns false. Selection state lives
 * on each RoomSummaryWrapper, and the select methods change it and then notify the view. setData
 * replaces the whole list.
 */
package com.syvonix.finochatmessage.select.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.select.adapter.holder.ChatSelectorViewHolder
import com.syvonix.finochatmessage.select.bean.RoomSummaryWrapper
import org.gallarel.androidsdk.MXSession

internal class ChatSelectorAdapter(context: Context,
                                   private val session: MXSession,
                                   private val multiSelectable: Boolean)
    : RecyclerView.Adapter<ChatSelectorViewHolder>(), ChatSelectorViewHolder.EventCallback {

    private val inflater = LayoutInflater.from(context)
    /**
     * The store is read once at construction and handed to every bind.
     */
    private val store = session.dataHandler.store
    private val wrappers = ArrayList<RoomSummaryWrapper>()

    private var callback: EventCallback? = null

    /**
     * Returns null instead of an empty list when there are no rows.
     */
    fun getAllRoomIds(): List<String>? {
        return if (wrappers.isEmpty()) null else wrappers.map { it.summary.roomId }
    }

    override fun getItemCount(): Int = wrappers.size

    /**
     * Ids equal positions, so a row's id follows its position rather than its room.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onItemClicked(roomId: String) {
        callback?.onItemClicked(roomId)
    }

    override fun onItemSelected(roomId: String): Boolean {
        return callback?.onItemSelected(roomId) ?: false
    }

    override fun onItemUnselected(roomId: String) {
        callback?.onItemUnselected(roomId)
    }

    /**
     * Only wrapper state and the view change; the callback is not told. An empty list sends no
     * notification.
     */
    fun selectAll() {
        if (wrappers.isNotEmpty()) {
            wrappers.forEach {
                it.isSelected = true
            }
            notifyDataSetChanged()
        }
    }

    fun selectNothing() {
        if (wrappers.isNotEmpty()) {
            wrappers.forEach {
                it.isSelected = false
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Whatever the name suggests, this always unselects. The return leaves the whole function at
     * the first wrapper with a matching room id, so only that row is refreshed; an unknown id does
     * nothing.
     */
    fun selectStatusChanged(roomId: String) {
        wrappers.forEachIndexed { index, item ->
            val summary = item.summary
            if (summary.roomId == roomId) {
                item.isSelected = false
                notifyItemChanged(index)
                return
            }
        }
    }

    /**
     * A null list clears every row.
     */
    fun setData(list: List<RoomSummaryWrapper>?) {
        wrappers.clear()
        list?.let {
            wrappers.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun setEventCallback(callback: EventCallback) {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatSelectorViewHolder {
        val root = inflater.inflate(R.layout.finochatmessage_item_select_group, parent, false)
        return ChatSelectorViewHolder(root)
                .apply { setEventCallback(this@ChatSelectorAdapter) }
    }

    override fun onBindViewHolder(holder: ChatSelectorViewHolder, position: Int) {
        val wrapper = wrappers[position]
        holder.onBind(session, store, wrapper, multiSelectable, position)
    }

    internal interface EventCallback {
        fun onItemClicked(roomId: String)

        fun onItemSelected(roomId: String): Boolean

        fun onItemUnselected(roomId: String)
    }
}
