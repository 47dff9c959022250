/*
 * Declares what a message-list RecyclerView adapter must provide: header, message and footer row
 * groups, row lookup by event id, timestamp or anchor event, selection and preview modes, and
 * lifecycle hooks. Subclasses own the row storage and binding. The base class keeps only the two
 * listener references and the selected text holder, and callers outside the adapter assign all
 * three. The one-argument add and addToFront route into the abstract add and insert, so subclasses
 * alone decide how changes are notified. Row interactions go out through IMessageItemListener, and
 * displayed rows are reported through EventDisplayListener.
 */
package com.syvonix.finochatmessage.chat.adapter

import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.chat.adapter.holders.TextViewHolder
import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.ProxyFor
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember

abstract class AbstractMessagesAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    /**
     * Nullable, so code that raises row events has to allow for no listener being attached.
     */
    var mMessageItemListener: IMessageItemListener? = null
    var eventDisplayListener: EventDisplayListener? = null
    /**
     * Holds at most one TextViewHolder at a time; assigning a new holder replaces the previous
     * reference.
     */
    var selectedTextViewHolder: TextViewHolder? = null
    abstract fun setIsPreviewMode(isPreviewMode: Boolean)
    abstract fun clear()
    abstract fun setSelectMode(selectMode: Boolean)
    abstract fun getHeaderMessageRows(): List<MessageRow>
    abstract fun getSelectedRows(): List<MessageRow>
    abstract fun isSelectMode(): Boolean
    abstract fun getMaxThumbnailWith(): Int
    abstract fun getMaxThumbnailHeight(): Int
    abstract fun getMessageRows(): List<MessageRow>
    abstract fun getAllRows(): List<MessageRow>
    abstract fun add(row: MessageRow, notify: Boolean = true)
    /**
     * A one-argument call resolves to this overload rather than to the default parameter of the
     * abstract add, and it always passes true for notify.
     */
    fun add(messageRow: MessageRow) {
        add(messageRow, true)
    }

    /**
     * Goes through insert at index 0, so any bookkeeping the subclass does in insert also applies
     * to front additions.
     */
    fun addToFront(row: MessageRow) {
        insert(0, row)
    }

    abstract fun onDestroyView()
    abstract fun getFooterMessageRows(): List<MessageRow>
    /**
     * The timestamp lookups take an event id as well as a timestamp, and their nullable result
     * means no row may qualify.
     */
    abstract fun getClosestRowFromTs(eventId: String, ts: Long): MessageRow?
    abstract fun getClosestRowBeforeTs(eventId: String, ts: Long): MessageRow?
    abstract fun addHeaderRow(row: MessageRow)
    abstract fun addFooterRow(row: MessageRow)
    abstract fun updateEventById(event: Event, eventId: String)
    /**
     * Accepts a null row, so implementations must decide which position a missing row maps to.
     */
    abstract fun getPosition(row: MessageRow?): Int
    abstract fun removeEventById(eventId: String)
    abstract fun removeUnSupportRow()
    abstract fun getClosestRow(anchorEvent: Event): MessageRow?
    abstract fun getMessageRow(eventId: String?): MessageRow?
    abstract fun getItem(position: Int): MessageRow
    abstract fun onPause()
    abstract fun calculateDirectLastReadRow()
    abstract fun insert(position: Int, row: MessageRow)
    abstract fun onBingRulesUpdate()
    abstract fun removeAllFooter()
    abstract fun notifyItemChanged(row: MessageRow?)
    abstract fun blingbling(rv: RecyclerView, row: MessageRow)
    /**
     * Called with the row that was displayed.
     */
    interface EventDisplayListener {
        fun onEventDisplayed(row: MessageRow)
    }

    /**
     * Several callbacks receive the concrete MessagesListAdapter and the adapter position, so a
     * handler can act on the list directly.
     */
    interface IMessageItemListener {
        fun onAvatarClick(view: View, sender: RoomMember, status: ProxyFor?)
        fun onAvatarLongClick(view: View?, roomMember: RoomMember): Boolean
        /**
         * The PointF carries the touch location that accompanies the long click.
         */
        fun onContentLongClick(conversationAdapter: MessagesListAdapter, view: View, point: PointF, messageRow: MessageRow, position: Int): Boolean
        fun onContentDoubleClick(view: View, messageRow: MessageRow)
        fun onSelectRowChanged(mSelectedRows: List<MessageRow>)
        fun onReadReceiptClick(roomId: String, eventId: String, userId: String, date: String)
        fun onContentClick(conversationAdapter: MessagesListAdapter, holder: RecyclerView.ViewHolder, view: View, messageRow: MessageRow, position: Int)
        fun onConvAction(message: ConvoMessage, layout: ConvoLayout, widget: BaseWidget)
        fun onAddMessageRow(messageRow: MessageRow, willScroll: Boolean)
        fun onEventAction(conversationAdapter: MessagesListAdapter, event: Event, text: String, actionId: Int, position: Int)
        fun onAudioPlayModeChanged(textMode: Boolean, isAutoPlay: Boolean)
        fun onSelectModeChanged(selectMode: Boolean)
        fun onAudioStartPlay(isAutoPlay: Boolean)
        fun onReEditMsg(messagesListAdapter: MessagesListAdapter, event: Event)
    }
}
