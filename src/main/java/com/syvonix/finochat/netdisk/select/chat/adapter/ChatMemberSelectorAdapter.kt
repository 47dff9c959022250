/*
 * Feeds a RecyclerView list of room members for selection and groups the rows under letter
 * headers. The rows live in wrappers, and setData replaces them. On each bind, the adapter looks
 * at neighbouring rows to decide whether to show the header and the bottom divider. Checkbox
 * toggles from each holder come back through this adapter and go on to the registered
 * EventCallback. selectAll and selectNothing rewrite every wrapper's isSelected flag and rebind
 * all rows.
 */
package com.syvonix.finochat.netdisk.select.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.select.chat.adapter.holder.ChatMemberSelectorViewHolder
import java.util.Locale

class ChatMemberSelectorAdapter(context: Context)
    : RecyclerView.Adapter<ChatMemberSelectorViewHolder>(),
    ChatMemberSelectorViewHolder.EventCallback {

    private var callback: EventCallback? = null

    /**
     * The inflater is created on first use only; NONE skips synchronisation, so the first access
     * must not race across threads.
     */
    private val inflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context)
    }

    /**
     * Index order here is row order. Headers only come out right when members that share a first
     * letter sit next to each other, because the lookup finds the first matching index.
     */
    val wrappers: MutableList<RoomMemberWrapper> = mutableListOf()

    override fun getItemCount(): Int {
        return wrappers.size
    }

    fun setData(list: List<RoomMemberWrapper>) {
        wrappers.clear()
        wrappers.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMemberSelectorViewHolder {
        val view = inflater.inflate(R.layout.fc_item_room_member, parent, false)
        val viewHolder = ChatMemberSelectorViewHolder(view)
        // Each holder reports clicks to this adapter, which passes them on to callback.
        viewHolder.setEventCallback(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ChatMemberSelectorViewHolder, position: Int) {
        val catalogVisible = isCatalogVisible(position)
        val dividerBottomVisible = isBottomDividerVisible(position)
        holder.onBind(wrappers[position], catalogVisible, dividerBottomVisible)
    }

    override fun onItemCheckedChanged(userId: String, checked: Boolean) {
        callback?.onItemCheckedChanged(userId, checked)
    }

    // The catalog header is shown only on the first item of each letter group
    private fun isCatalogVisible(position: Int): Boolean {
        // With first letters A, A, B, row 1 looks up A and finds index 0, so it gets no header;
        // row 2 finds index 2 and shows one.
        return position == getPositionForASCII(getASCIIForPosition(position))
    }

    private fun isBottomDividerVisible(position: Int): Boolean {
        // The last row never gets a divider; any other row gets one only when the next row does
        // not open a new group. For A, A, B only row 0 shows it.
        return position < wrappers.size - 1 && !isCatalogVisible(position + 1)
    }

    /**
     * Returns the character code of the row's first letter as stored, not upper-cased, or -1 when
     * the position is out of range or the list is empty.
     */
    fun getASCIIForPosition(position: Int): Int {
        return if (wrappers.isEmpty() || position >= wrappers.size) {
            -1
        } else wrappers[position].firstLetter[0].toInt()
    }

    /**
     * Scans from the start and returns the first row whose upper-cased first letter has this code,
     * or -1 when no row matches or the list is empty.
     */
    fun getPositionForASCII(ascii: Int): Int {
        if (wrappers.isEmpty()) {
            return -1
        }
        wrappers.forEachIndexed { index, roomMemberWrapper ->
            if (roomMemberWrapper.firstLetter.uppercase(Locale.getDefault())[0].toInt() == ascii) {
                return index
            }
        }
        return -1
    }

    fun selectAll() {
        // Only the flags change; callback is not told about each member.
        wrappers.forEach {
            it.isSelected = true
        }
        notifyDataSetChanged()
    }

    fun selectNothing() {
        // As with selectAll, only flags change and rows rebind, with no per-member callback.
        wrappers.forEach {
            it.isSelected = false
        }
        notifyDataSetChanged()
    }

    interface EventCallback {
        fun onItemCheckedChanged(id: String, checked: Boolean)
    }

    fun setEventCallback(callback: EventCallback) {
        this.callback = callback
    }

}
