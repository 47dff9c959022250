/*
 * Supplies the shared base for chat message row holders. init stores the adapter, session, current
 * user id, media cache and item listener, and onBind reports each displayed row to the adapter's
 * display listener. init must run before onBind or any read of a lateinit field, or Kotlin throws
 * UninitializedPropertyAccessException. init returns the holder itself so it can be chained after
 * construction.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.Context
import android.view.View

import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter
import com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

@Keep
abstract class BaseMessageViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    protected lateinit var mAdapter: MessagesListAdapter
    protected lateinit var mSession: MXSession
    protected lateinit var mUserId: String
    protected lateinit var mMediasCache: MXMediasCache
    protected var mMessageItemListener: AbstractMessagesAdapter.IMessageItemListener? = null

    protected val mContext: Context = itemView.context

    open fun init(
        adapter: MessagesListAdapter,
        session: MXSession,
        mediasCache: MXMediasCache,
        mMessageItemListener: AbstractMessagesAdapter.IMessageItemListener?
    ): BaseMessageViewHolder {
        this.mAdapter = adapter
        this.mSession = session
        this.mUserId = session.myUserId
        this.mMediasCache = mediasCache
        this.mMessageItemListener = mMessageItemListener
        return this
    }

    /**
     * The adapter's view type for the current position may be negative; abs strips that sign, so
     * for example -7 and 7 both give row type 7.
     */
    protected val rowType: Int get() = Math.abs(mAdapter.getItemViewType(adapterPosition))

    /**
     * Uses the view type recorded at the last bind: any positive type counts as the sender side,
     * and zero or negative does not.
     */
    protected val isSender: Boolean get() = itemViewType > 0
    /**
     * Compares against the user id captured in init, so a null event sender gives false.
     */
    protected fun isSender(event: Event): Boolean = mUserId == event.sender


    open fun onBind(row: MessageRow, message: Message) {
        // Subclasses here call super.onBind first, so every bound row is reported; with no
        // listener set, nothing is reported.
        mAdapter.eventDisplayListener?.onEventDisplayed(row)
    }


}
