/*
 * Adapts one room's Matrix message rows to a RecyclerView, keeping them in three ordered lists:
 * header rows, message rows and footer rows. Adapter positions are counted across those lists in
 * that order. An event-id map indexes every row for lookups, duplicate checks, updates and
 * removals, and a single read-receipt row is tracked and redrawn when it moves. Incoming rows pass
 * through two filters before they are stored: a special rule for "m.room.ext.chatwith" events, and
 * a merge of "replace" convo messages that share a msgid, so only the newest of each group is
 * shown. View creation and binding are delegated to a MessageHolders registry filled in the first
 * init block.
 */
package com.syvonix.finochatmessage.chat.adapter

import android.content.Context
import android.graphics.Point
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.repository.matrix.EventDisplayStrategy
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.sdk.IChatRoomManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.AudioPlayService
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.holders.AppletViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.AudioViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.BaseMessageViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.BusinessCardViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.CallViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.CombineForwardHolder
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ConvoHolder
import com.syvonix.finochatmessage.chat.adapter.holders.DividerViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.EmoteViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.FileViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ImageTextViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ImageVideoViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.InvestmentCollectionViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ListHolder
import com.syvonix.finochatmessage.chat.adapter.holders.LocationHolder
import com.syvonix.finochatmessage.chat.adapter.holders.MessageHolders
import com.syvonix.finochatmessage.chat.adapter.holders.NoticeViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ProductViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.SwanLocalViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.TangramHolder
import com.syvonix.finochatmessage.chat.adapter.holders.TextCardViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.TextViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.UrlViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.WalletRedPacketViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.WalletTransferViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.WebViewViewHolder
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.utility.utils.screenSize
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.JsonUtils
import kotlin.math.roundToInt

/**
 * The init blocks run in declaration order with the property initializers between them, so
 * holders, thumbnail limits, the user id, the audio service, the convo replace map and
 * chatRoomManager are all set before any row is added.
 */
class MessagesListAdapter(
        mContext: Context,
        private val mSession: MXSession,
        private val mRoom: Room,
        private val mMediasCache: MXMediasCache) : AbstractMessagesAdapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val LOG_TAG = "MessagesListAdapter"
    }

    /**
     * Body rows, which sit between the header rows and the footer rows in adapter positions; add
     * appends here and insert places rows by an index inside this list.
     */
    private val messageRows = ArrayList<MessageRow>()

    /**
     * Rows shown before the message rows; addHeaderRow appends here, so the header block starts at
     * adapter position 0.
     */
    private val headerMessageRows = ArrayList<MessageRow>()
    private val footerMessageRows = ArrayList<MessageRow>()

    val context: Context = mContext

    /**
     * Rows picked while select mode is on; setSelectMode empties this list when the mode is turned
     * off.
     */
    private val selectedRows: MutableList<MessageRow> = ArrayList()

    // read receipts management

    var mReadReceiptRow: MessageRow? = null

    /**
     * Event id to row, covering header, message and footer rows alike; rows whose event id is null
     * are never stored, so they cannot be found, updated or removed by id.
     */
    private val mEventRowMap = HashMap<String, MessageRow>()

    /**
     * Maps each row type to a layout and a holder constructor; getItemViewType, onCreateViewHolder
     * and onBindViewHolder all go through it.
     */
    private val holders = MessageHolders()

    private var isSelectMode = false

    override fun isSelectMode() = isSelectMode

    /**
     * Acts only when the value really changes: leaving select mode drops the current selection,
     * every row is rebound so each holder can redraw for the new mode, and then the listener is
     * told.
     */
    override fun setSelectMode(selectMode: Boolean) {
            if (isSelectMode != selectMode) {
                isSelectMode = selectMode
                if (!selectMode) {
                    selectedRows.clear()
                }
                notifyDataSetChanged()
                mMessageItemListener?.onSelectModeChanged(selectMode)
            }
        }

    private val chatRoomManager: IChatRoomManager
    init {
        // IMAGE and VIDEO share one layout and holder class, and CALL reuses the plain text layout
        // with its own holder.
        holders.registerContentType(MessageHolders.ROW_TYPE_TEXT, R.layout.fc_item_msg_text_opt, ::TextViewHolder)
                .registerContentType(MessageHolders.ROW_HINT_MESSAGE_AND_CONFIRM, R.layout.hint_msg_from_system_confirm, ::NoticeViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_IMAGE, R.layout.item_msg_image_video, ::ImageVideoViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_VIDEO, R.layout.item_msg_image_video, ::ImageVideoViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_NOTICE, R.layout.item_msg_room_notice, ::NoticeViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_EMOTE, R.layout.fc_item_msg_emote, ::EmoteViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_FILE, R.layout.item_msg_file, ::FileViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_AUDIO, R.layout.item_msg_audio, ::AudioViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_AUDIO_OTHER, R.layout.item_msg_audio_other, ::AudioViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_URL, R.layout.item_msg_url, ::UrlViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_BUSINESS_CARD, R.layout.item_msg_business_card, ::BusinessCardViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_LOCATION, R.layout.item_msg_location, ::LocationHolder)
                .registerContentType(MessageHolders.ROW_TYPE_COMBINE_FORWARD, R.layout.item_msg_combine_forward, ::CombineForwardHolder)
                .registerContentType(MessageHolders.ROW_TYPE_CONVO_UI, R.layout.item_msg_convo_inplace, ::ConvoHolder)
                .registerContentType(MessageHolders.ROW_TYPE_WEBVIEW, R.layout.item_msg_webview, ::WebViewViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_TANGRAM, R.layout.item_msg_tangram, ::TangramHolder)
                .registerContentType(MessageHolders.ROW_TYPE_INVESTMENT_COLLECTION, R.layout.item_msg_investment_collection, ::InvestmentCollectionViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_LIST, R.layout.fc_item_msg_list, ::ListHolder)
                .registerContentType(MessageHolders.ROW_TYPE_PRODUCT, R.layout.item_msg_product, ::ProductViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_SWAN_LOCAL_DISPATCH, R.layout.item_msg_local_swan, ::SwanLocalViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_APPLET, R.layout.item_msg_applet, ::AppletViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_WALLET_TRANSFER, R.layout.item_msg_wallet_transfer, ::WalletTransferViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_WALLET_RED_PACKET, R.layout.item_msg_wallet_red_packet, ::WalletRedPacketViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_CALL, R.layout.fc_item_msg_text, ::CallViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_DIVIDER, R.layout.fc_item_msg_divider, ::DividerViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_IMAGE_TEXT, R.layout.fc_item_msg_image_text, ::ImageTextViewHolder)
                .registerContentType(MessageHolders.ROW_TYPE_TEXTCARD, R.layout.fc_item_msg_textcard, ::TextCardViewHolder)

        // Extra row types supplied by the room event handler are registered after the built-in
        // ones; if there is no handler, or it returns null, nothing more is added. Each supplied
        // holder is cast to BaseMessageViewHolder.
        ServiceFactory.getInstance().chatRoomManager.roomEventHandler?.onRegisterMessageViewHolder()?.forEach { pair ->
            holders.registerContentType(pair.viewType, pair.layoutRes) { view -> pair.viewHolder.invoke(view) as BaseMessageViewHolder }
        }
    }

    /**
     * Thumbnail limits derived from the screen size: 60% of the shorter side's axis and 40% of the
     * other in portrait, swapped in landscape.
     */
    private val maxThumbnailWith: Int
    private val maxThumbnailHeight: Int

    init {
        val appSize = Point(0, 0)

        context.screenSize(appSize)

        // Portrait 1080x1920 gives width 648 and height 768; landscape 1920x1080 gives width 768
        // and height 648. A square screen takes the else branch.
        if (appSize.x < appSize.y) {
            maxThumbnailWith = (appSize.x * 0.6f).roundToInt()
            maxThumbnailHeight = (appSize.y * 0.4f).roundToInt()
        } else {
            maxThumbnailWith = (appSize.x * 0.4f).roundToInt()
            maxThumbnailHeight = (appSize.y * 0.6f).roundToInt()
        }
    }

    private val mUserId: String

    /**
     * One list reused by allRows, which clears and refills it on every call, so any list it
     * returns is only a snapshot until the next call.
     */
    private val rows = ArrayList<MessageRow>()
    var audioPlayService: AudioPlayService


    val mSessionIdsWaitingForE2eReRequest: MutableSet<String> = LinkedHashSet()




    /**
     * Per-msgid record for convo messages whose layout display type is "replace": the oldest and
     * newest event seen so far, plus the event whose row is currently shown.
     */
    private val convReplaceRowMap: MutableMap<String, ReplaceEvent>

    /**
     * Timestamps compared through oldest and newest are originServerTs values; display is null for
     * records built from the store at start-up.
     */
    data class ReplaceEvent(var oldest: Event, var newest: Event, var display: Event? = null)

    init {
        mUserId = mSession.myUserId

        // Uses the application context rather than the given context; stopped in onPause and
        // released in onDestroyView.
        audioPlayService = AudioPlayService(context.applicationContext, true)


        // A null result from the store becomes an empty list, which leaves the replace map empty.
        val events = mSession.dataHandler.store.getRoomMessages(mRoom.roomId) ?: emptyList()
        val eventMsgs = events.map { it.to(JsonUtils.toMessage(it.getContent())) }
        // Groups the stored replace-type convo events by msgid. Each group keeps its earliest and
        // latest event by originServerTs; the !! cannot fail because groupBy never produces an
        // empty group.
        convReplaceRowMap = eventMsgs.filter { it.second is ConvoMessage && (it.second as ConvoMessage).layout?.display?.type == "replace" }
                .groupBy { (it.second as ConvoMessage).msgid }
                .mapValues {
                    ReplaceEvent(it.value.minBy { it.first.originServerTs }!!.first, it.value.maxBy { it.first.originServerTs }!!.first)
                }.toMutableMap()
        Log.d(LOG_TAG, "convReplaceRowMap:$convReplaceRowMap")
        chatRoomManager = ServiceFactory.getInstance().chatRoomManager
    }

    /**
     * Concatenates header, message and footer rows into the shared rows list, so its indices match
     * adapter positions. Each call costs time proportional to the total number of rows.
     */
    private fun allRows(): ArrayList<MessageRow> {
        rows.clear()
        rows.addAll(headerMessageRows)
        rows.addAll(messageRows)
        rows.addAll(footerMessageRows)
        return rows
    }

    override fun getMessageRows(): ArrayList<MessageRow> = messageRows

    override fun getHeaderMessageRows(): ArrayList<MessageRow> = headerMessageRows

    override fun getFooterMessageRows(): ArrayList<MessageRow> = footerMessageRows

    override fun getSelectedRows(): MutableList<MessageRow> = selectedRows

    override fun getMaxThumbnailWith(): Int = maxThumbnailWith

    override fun getMaxThumbnailHeight(): Int = maxThumbnailHeight

    override fun getAllRows(): ArrayList<MessageRow> {
        return allRows()
    }

    /**
     * Same test as EventDisplayStrategy.isDisplayableEvent; also used by removeUnSupportRow to
     * drop rows after the fact.
     */
    private fun isDisplayableEvent(event: Event, roomState: RoomState): Boolean {
        return EventDisplayStrategy.isDisplayableEvent(event, roomState)
    }

    /**
     * True when the event was sent by the session's own user; this decides the sender-side layout
     * choice and the read-receipt scan.
     */
    private fun isSender(event: Event): Boolean {
        return mUserId == event.sender
    }

    /**
     * Appends a row at the end of the message rows. If notify is false the row is stored and
     * indexed, but the listener and the RecyclerView are not told.
     */
    override fun add(row: MessageRow, notify: Boolean) {
        val event = row.event
        // A per-room timestamp read from private shared preferences under the key roomId +
        // "_authentication"; it reads as 0 when the key has never been written.
        var preFkey = row.event.roomId + "_authentication"
        var shp = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
        var lastConfirmTime = shp.getLong(preFkey, 0);
        // A "m.room.ext.chatwith" row is kept only if the current user sent it, it is no older
        // than AppUtils.getTodayZero(), and no stored time later than that exists. When it is
        // kept, every earlier chatwith row in messageRows is marked hidden, so only the latest one
        // stays visible.
        if (event.type == "m.room.ext.chatwith") {
            row.shouldHide = false
            Log.d("tracer0000", "1111111111111111111111111111111111111111111 isSender(event) = " + isSender(event))
            Log.d("tracer0000", "1111111111111111111111111111111111111111111 event.getOriginServerTs() = " + event.getOriginServerTs())
            Log.d("tracer0000", "1111111111111111111111111111111111111111111 lastConfirmTime = " + lastConfirmTime)
            Log.d("tracer0000", "1111111111111111111111111111111111111111111 AppUtils.getTodayZero() = " + AppUtils.getTodayZero())
            if (!isSender(event) || event.getOriginServerTs() < AppUtils.getTodayZero() || (lastConfirmTime > 0 && lastConfirmTime > AppUtils.getTodayZero())) {
                return
            }
            for (item in messageRows) {
                if (item.event.type == "m.room.ext.chatwith") {
                    item.shouldHide = true
                }
            }
        }
        Log.d(LOG_TAG, "add message row: ${row.event.eventId} refresh:$notify")
        // The replace filter may drop the row, or swap it for a row wrapping the newest event of
        // its msgid group, so every step below works on newRow.
        val (shouldAdd, newRow) = shouldReplaceConv(row)
        if (!shouldAdd) {
            return
        }
        // isSupportedRow already returns false for an event id that is in the map, so a duplicate
        // normally ends here.
        if (isSupportedRow(newRow)) {
            if (mEventRowMap.containsKey(newRow.event.eventId)) {
                Log.w(LOG_TAG, "add message repetition ${newRow.event.eventId}")
                return
            }
            messageRows.add(newRow)
            if (newRow.event.eventId != null) {
                mEventRowMap[newRow.event.eventId] = newRow
            }
            // In non-direct rooms, each appended row becomes the read-receipt row.
            setReadReceiptRow(newRow)

            if (notify) {
                mMessageItemListener?.onAddMessageRow(newRow, true)
                // Position is looked up across all three lists. Because footers follow the message
                // rows, the new row lands just before the first footer.
                notifyItemInserted(allRows().indexOf(newRow))
            }
        }
    }

    /**
     * Footer rows skip the display, duplicate, chatwith and replace checks that add performs, and
     * they are always announced to the listener and the RecyclerView.
     */
    override fun addFooterRow(row: MessageRow) {
        footerMessageRows.add(row)
        if (row.event.eventId != null) {
            mEventRowMap[row.event.eventId] = row
        }
        setReadReceiptRow(row)
        mMessageItemListener?.onAddMessageRow(row, true)
        notifyItemInserted(allRows().indexOf(row))
    }

    /**
     * Like addFooterRow, but the row goes at the end of the header block, and the listener gets
     * false instead of true as its second argument.
     */
    override fun addHeaderRow(row: MessageRow) {
        headerMessageRows.add(row)
        if (row.event.eventId != null) {
            mEventRowMap[row.event.eventId] = row
        }
        setReadReceiptRow(row)
        mMessageItemListener?.onAddMessageRow(row, false)
        notifyItemInserted(allRows().indexOf(row))
    }

    /**
     * Posted so the lookup runs after pending layout passes. If the row is scrolled off screen, no
     * view exists for it and only a warning is logged.
     */
    override fun blingbling(recyclerView: RecyclerView, row: MessageRow) {
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val targetView = layoutManager.findViewByPosition(getPosition(row))
            if (targetView != null) {
                (recyclerView.getChildViewHolder(targetView) as CommonInfoViewHolder?)?.blingbling()
            } else {
                Log.w(LOG_TAG, "blingbling:cann't find view")
            }
        }
    }

    /**
     * Direct chats: walks messageRows from newest to oldest and stops at the first own event that
     * the store marks as read by the other member. The receipt marker moves there, and both the
     * old and new rows are redrawn. If no such event exists, the marker stays where it was.
     */
    override fun calculateDirectLastReadRow() {
        val store = mSession.dataHandler.store
        var idx = messageRows.size
        while (--idx >= 0) {
            val row = messageRows[idx]
            val event = row.event
            if (isSender(event) && store.isEventRead(row.roomState.roomId,
                            RoomUtils.getDirectChatUserId(row.roomState, mUserId), row.event.eventId)) {
                val oldRow = mReadReceiptRow
                mReadReceiptRow = row
                notifyItemChanged(oldRow)
                notifyItemChanged(mReadReceiptRow)

                break
            }
        }
    }

    /**
     * Resets the three lists and the id index. The read-receipt row and the selection are left as
     * they are.
     */
    override fun clear() {
        messageRows.clear()
        headerMessageRows.clear()
        footerMessageRows.clear()
        notifyDataSetChanged()
        mEventRowMap.clear()
    }

    override fun getClosestRow(event: Event): MessageRow? {
        val eventId = event.eventId
        val sentTs = event.getOriginServerTs()
        return getClosestRowFromTs(eventId, sentTs)
    }

    /**
     * If eventId is indexed, that row is returned. Otherwise every indexed row, including headers
     * and footers, is scanned for the latest timestamp strictly below sentTs. For rows at 100, 200
     * and 300 with sentTs 250, the result is the row at 200; null is returned if none is earlier.
     */
    override fun getClosestRowBeforeTs(eventId: String, sentTs: Long): MessageRow? {
        var lastRow = getMessageRow(eventId)

        if (null == lastRow) {
            // The scan iterates over a copy of the map values.
            for (row in ArrayList(mEventRowMap.values)) {
                val rowTs = row.event.getOriginServerTs()
                if (rowTs < sentTs) {
                    if (lastRow != null) {
                        if (rowTs > lastRow.event.getOriginServerTs()) {
                            Log.d(LOG_TAG, "## getClosestRowBeforeTs() " + row.event.eventId)
                            lastRow = row
                        }
                    } else {
                        lastRow = row
                    }
                }
            }
        }

        return lastRow
    }

    /**
     * The mirror of getClosestRowBeforeTs: it picks the earliest timestamp strictly above sentTs.
     * With rows at 100, 200 and 300 and sentTs 250, it returns the row at 300.
     */
    override fun getClosestRowFromTs(eventId: String, sentTs: Long): MessageRow? {
        var minRow: MessageRow? = getMessageRow(eventId)

        if (null == minRow) {
            for (row in ArrayList(mEventRowMap.values)) {
                val rowTs = row.event.getOriginServerTs()
                if (rowTs > sentTs) {
                    if (minRow != null) {
                        if (rowTs < minRow.event.getOriginServerTs()) {
                            Log.d(LOG_TAG, "## getClosestRowFromTs() " + row.event.eventId)
                            minRow = row
                        }
                    } else {
                        minRow = row
                    }
                }
            }

        }
        return minRow
    }

    /**
     * Example with 2 headers, 5 messages and 1 footer: positions 0 and 1 are headers, positions 2
     * to 6 map to messageRows indices 0 to 4, and position 7 is footer index 0. Any position past
     * the end falls through to the footer branch and throws.
     */
    override fun getItem(position: Int): MessageRow {
        return if (position in 0 until headerMessageRows.size) {
            headerMessageRows[position]
        } else if ((headerMessageRows.size until (headerMessageRows.size + messageRows.size)).contains(position)) {
            messageRows[position - headerMessageRows.size]
        } else {
            footerMessageRows[position - headerMessageRows.size - messageRows.size]
        }
    }

    override fun getItemCount(): Int {
        return headerMessageRows.size + messageRows.size + footerMessageRows.size
    }

    /**
     * The registry chooses the type from the row, whether the current user sent it, and the room
     * event handler, so custom types registered in init can be returned here.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return holders.getViewType(item, isSender(item.event), chatRoomManager.roomEventHandler)
    }

    override fun getMessageRow(eventId: String?): MessageRow? {
        return eventId?.let { mEventRowMap.get(it) }
    }

    /**
     * Returns -1 for null or rows not in any of the three lists.
     */
    override fun getPosition(row: MessageRow?): Int {
        return allRows().indexOf(row)
    }

    /**
     * position is an index into messageRows, so the RecyclerView is told position plus the header
     * count. The chatwith and replace filters run exactly as in add, and duplicates are rejected
     * by isSupportedRow.
     */
    override fun insert(position: Int, row: MessageRow) {
        val event = row.event
        var preFkey = row.event.roomId + "_authentication"
        var shp = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
        var lastConfirmTime = shp.getLong(preFkey, 0);
        if (event.type == "m.room.ext.chatwith") {
            row.shouldHide = false
            if (!isSender(event) || event.getOriginServerTs() < AppUtils.getTodayZero() || (lastConfirmTime > 0 && lastConfirmTime > AppUtils.getTodayZero())) {
                Log.d("tracer000", "1111111111111111111111111111111111111111111 isSender(event) = " + isSender(event))
                Log.d("tracer000", "1111111111111111111111111111111111111111111 event.getOriginServerTs() = " + event.getOriginServerTs())
                Log.d("tracer000", "1111111111111111111111111111111111111111111 lastConfirmTime = " + lastConfirmTime)
                Log.d("tracer000", "1111111111111111111111111111111111111111111 AppUtils.getTodayZero() = " + AppUtils.getTodayZero())
                return
            }
            for (item in messageRows) {
                if (item.event.type == "m.room.ext.chatwith") {
                    item.shouldHide = true
                }
            }
        }
        val (shouldAdd, newRow) = shouldReplaceConv(row)
        if (!shouldAdd) {
            return
        }

        if (isSupportedRow(newRow)) {
            messageRows.add(position, newRow)
            // Unlike add, insert sets the read-receipt row only when none is set yet.
            if (mReadReceiptRow == null) {
                setReadReceiptRow(newRow)
            }
            mMessageItemListener?.onAddMessageRow(newRow, false)
            notifyItemInserted(position + headerMessageRows.size)
            if (newRow.event.eventId != null) {
                mEventRowMap[newRow.event.eventId] = newRow
            }
        }
    }

    /**
     * Rows that are null or not present give -1 and are ignored.
     */
    override fun notifyItemChanged(row: MessageRow?) {
        getPosition(row).takeIf { it >= 0 }?.let {
            notifyItemChanged(it)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The event content is parsed into a message object on every bind and handed to the holder
        // together with the row.
        val row = allRows()[position]
        val message = JsonUtils.toMessage(row.event.getContent())
        holders.bind(holder, row, message)
    }

    override fun onBingRulesUpdate() {
        notifyDataSetChanged()
    }

    /**
     * Every holder receives the adapter, the session, the media cache and the current item
     * listener when it is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return holders.getHolder(parent, viewType).init(
                this,
                mSession,
                mMediasCache,
                mMessageItemListener
        )
    }

    override fun onDestroyView() {
        audioPlayService.onDestroy()
    }

    override fun onPause() {
        audioPlayService.stopPlay()
    }

    /**
     * Footers are handled last to first, and footerMessageRows is cleared only after the loop.
     * That keeps each position computed by getPosition valid for its notifyItemRemoved call.
     */
    override fun removeAllFooter() {
        footerMessageRows.asReversed().forEach {
            allRows().remove(it)
            notifyItemRemoved(getPosition(it))
            mEventRowMap.remove(it.event.eventId)
        }
        footerMessageRows.clear()
    }

    /**
     * Removal is driven by the id index: unknown ids only log. The position is taken before
     * removal and decides which of the three lists holds the row.
     */
    override fun removeEventById(eventId: String) {
        Log.d(LOG_TAG, "removeEventById:" + eventId)
        mEventRowMap.remove(eventId)?.let { row ->
            val position = getPosition(row)
            if (position in 0 until headerMessageRows.size) {
                headerMessageRows.remove(row)
            } else if ((headerMessageRows.size until (headerMessageRows.size + messageRows.size))
                            .contains(position)) {
                messageRows.remove(row)
            } else {
                footerMessageRows.remove(row)
            }
            allRows().remove(row)
            notifyItemRemoved(position)
        } ?: Log.d(LOG_TAG, "removeEventById: no row found")
    }

    /**
     * Removes every header, message or footer row whose event the display strategy now rejects,
     * judged against that row's own room state.
     */
    override fun removeUnSupportRow() {
        // iterate over a copy: removeEventById rebuilds the shared rows list
        for (row in ArrayList(allRows())) {
            if (!isDisplayableEvent(row.event, row.roomState)) {
                removeEventById(row.event.eventId)
            }
        }
    }

    /**
     * Handles three cases. First, only the old id is indexed: the row is re-keyed to the new id,
     * its event is replaced and it is redrawn. Second, both ids are the same: the row's event is
     * replaced in place. Third, rows exist for both ids: the old row is removed and the new one is
     * kept.
     */
    override fun updateEventById(event: Event, oldEventId: String) {
        Log.d(LOG_TAG, "updateEventById:event:" + event.eventId + " oldEventId:" + oldEventId)
        val row = mEventRowMap[event.eventId]
        val oldRow = mEventRowMap[oldEventId]
        Log.d(LOG_TAG, "updateEventById row:" + row + " oldRow:" + oldRow)
        if (row == null) {
            oldRow?.let {
                mEventRowMap.remove(oldEventId)
                mEventRowMap[event.eventId] = it
                getPosition(it).takeIf { pos -> pos >= 0 }?.let { idx ->
                    allRows()[idx].updateEvent(event)
                    notifyItemChanged(idx)
                } ?: Log.w(LOG_TAG, "updateEventById:no old row")
            }
        } else {
            if (event.eventId == oldEventId) {
                getPosition(oldRow).takeIf { pos -> pos >= 0 }?.let { idx ->
                    oldRow?.updateEvent(event)
                    notifyItemChanged(idx)
                }
            } else {
                Log.d(LOG_TAG, "updateEventById: new row exist, just remove old")
                removeEventById(oldEventId)
            }
        }
    }

    override fun setIsPreviewMode(isPreviewMode: Boolean) {

    }

    /**
     * A row is supported only if it is displayable and its event id is not yet indexed. If an
     * indexed row has an age of exactly Long.MAX_VALUE - 1, it takes the incoming event, but the
     * incoming row is still rejected.
     */
    private fun isSupportedRow(row: MessageRow): Boolean {
        val event = row.event
        val roomState = row.roomState
        var isSupportedRow = isDisplayableEvent(event, roomState)
        if (!isSupportedRow)
            return false

        val eventRow = mEventRowMap.get(row.event.eventId)
        isSupportedRow = eventRow == null
        if (eventRow != null && eventRow.event.getAge() == Long.MAX_VALUE - 1) {
            eventRow.updateEvent(row.event)
        }

        return isSupportedRow
    }

    /**
     * Skipped for direct rooms, where calculateDirectLastReadRow sets the marker. Only the
     * previous marker row is redrawn here; the new row gets drawn when it is inserted or bound.
     */
    private fun setReadReceiptRow(mReadReceiptRow: MessageRow) {
        // update read-receipt
        if (!mReadReceiptRow.roomState.is_direct) {
            val oldRow = this.mReadReceiptRow
            this.mReadReceiptRow = mReadReceiptRow
            notifyItemChanged(oldRow)
        }
    }

    /**
     * Returns whether the row should be stored and which row to store. Example for one msgid with
     * oldest at 100 and newest at 300: an event at 50 yields a row wrapping the event at 300; an
     * event at 400 is dropped after the shown row is switched to it; an event at 200 is dropped.
     */
    private fun shouldReplaceConv(row: MessageRow): Pair<Boolean, MessageRow> {
        val message = JsonUtils.toMessage(row.event.getContent())
        if (message is ConvoMessage && message.layout?.display?.type == "replace") {
            Log.d(LOG_TAG, "process convui replce message")
            val replaceInfo = convReplaceRowMap[message.msgid]
            if (replaceInfo == null) {
                Log.d(LOG_TAG, "no record, add")
                // The first event seen for a msgid is shown as itself and becomes oldest, newest
                // and display at once.
                convReplaceRowMap[message.msgid] = ReplaceEvent(row.event, row.event, row.event)
                return true to row
            } else {
                if (row.event.originServerTs <= replaceInfo.oldest.originServerTs) {
                    Log.d(LOG_TAG, "older record ${row.event.eventId}, display new:${replaceInfo.newest.eventId}")
                    // The row showing the newest event is removed first, so the replacement row
                    // built from that same event passes the duplicate check in isSupportedRow.
                    // This puts the newest content at the older event's place.
                    removeEventById(replaceInfo.newest.eventId)
                    replaceInfo.oldest = row.event
                    replaceInfo.display = replaceInfo.newest
                    return true to MessageRow(replaceInfo.newest, row.roomState)
                } else {
                    if (row.event.originServerTs >= replaceInfo.newest.originServerTs) {
                        Log.d(LOG_TAG, "newest record, old:${replaceInfo.oldest.eventId} new:${replaceInfo.newest.eventId}, don't display")
                        // The newer event is never added as its own row: updateEventById swaps it
                        // into the row currently displayed, and a read receipt is sent for it.
                        replaceInfo.newest = row.event
                        if (row.event.eventId != replaceInfo.display?.eventId) {
                            updateEventById(row.event, replaceInfo.display?.eventId ?: "")
                        }
                        replaceInfo.display = replaceInfo.newest
                        mRoom.sendReadReceipt(row.event, null)
                        return false to row
                    } else {
                        // Events strictly between oldest and newest change nothing and are not
                        // shown.
                        Log.d(LOG_TAG, "middle , nothing")
                        return false to row
                    }
                }
            }
        }
        return true to row
    }

}
