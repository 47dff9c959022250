package com.syvonix.finochat.repository.message

import android.os.Handler
import android.os.Looper
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.EventTimeline
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.Event

/**
 * Feeds a room's live timeline to a message list: its history (a first page at init, older pages on
 * request), live events, send states, receipts and flushes. The listener is told on the UI thread.
 */
class MessagesService(private val mSession: MXSession, private val mRoomId: String, private var mListener: MessagesListener?) {

    interface MessagesListener {
        fun showInitLoading()

        fun hideInitLoading()

        fun onEvent(event: Event, direction: EventTimeline.Direction, eventState: RoomState)

        fun onEventSentStateUpdated(event: Event)

        fun onInitialMessagesLoaded()

        fun onLiveEventsChunkProcessed()

        fun onHistoryRequestAllowed()

        fun onTimelineInitialized()

        fun onReceiptEvent(senderIds: List<String>?)

        fun onRoomFlush()

        fun onEventSent(event: Event?, preEventId: String?)
    }

    private val mUiHandler = Handler(Looper.getMainLooper())
    private val mTimeline: EventTimeline = mSession.dataHandler.getRoom(mRoomId).liveTimeLine

    /**
     * When false, leaving the list drops the history it read, so the next list reads it again.
     */
    private var mKeepRoomHistory = false
    private var mIsInitialLoading = false
    private var mIsInitialLoaded = false

    private val mTimelineListener = EventTimeline.EventTimelineListener { event, direction, roomState ->
        mListener?.onEvent(event, direction, roomState)
    }

    private val mEventListener = object : MXEventListener() {
        override fun onLiveEventsChunkProcessed(fromToken: String?, toToken: String?) {
            mUiHandler.post { mListener?.onLiveEventsChunkProcessed() }
        }

        override fun onEventSentStateUpdated(event: Event) {
            if (mRoomId == event.roomId) {
                mUiHandler.post { mListener?.onEventSentStateUpdated(event) }
            }
        }

        override fun onEventSent(event: Event?, prevEventId: String?) {
            if (mRoomId == event?.roomId) {
                mUiHandler.post { mListener?.onEventSent(event, prevEventId) }
            }
        }

        override fun onReceiptEvent(roomId: String?, senderIds: List<String>?) {
            if (mRoomId == roomId) {
                mUiHandler.post { mListener?.onReceiptEvent(senderIds) }
            }
        }

        override fun onRoomFlush(roomId: String?) {
            if (mRoomId == roomId) {
                mUiHandler.post { mListener?.onRoomFlush() }
            }
        }
    }

    fun init() {
        mTimeline.addEventTimelineListener(mTimelineListener)
        mSession.dataHandler.addListener(mEventListener)
        mTimeline.initHistory()
        loadInitialMessages()
    }

    /**
     * Reads the first page of history; the list may paginate further once it is in.
     */
    private fun loadInitialMessages() {
        if (mIsInitialLoading || mIsInitialLoaded) {
            return
        }
        mIsInitialLoading = true
        mListener?.showInitLoading()
        val started = mTimeline.backPaginate(object : SimpleApiCallback<Int>() {
            override fun onSuccess(info: Int?) {
                onInitialLoadEnd(true)
            }

            override fun onNetworkError(e: Exception) {
                onInitialLoadEnd(false)
            }

            override fun onMatrixError(e: org.gallarel.androidsdk.rest.model.MatrixError) {
                onInitialLoadEnd(false)
            }

            override fun onUnexpectedError(e: Exception) {
                onInitialLoadEnd(false)
            }
        })
        if (!started) {
            onInitialLoadEnd(true)
        }
    }

    private fun onInitialLoadEnd(loaded: Boolean) {
        mUiHandler.post {
            mIsInitialLoading = false
            mIsInitialLoaded = loaded
            mListener?.hideInitLoading()
            if (loaded) {
                mListener?.onInitialMessagesLoaded()
                mListener?.onHistoryRequestAllowed()
            }
        }
    }

    fun canBackPaginate(): Boolean = mTimeline.canBackPaginate()

    /**
     * @return whether a request started
     */
    fun backPaginate(callback: ApiCallback<Int>): Boolean = mTimeline.backPaginate(callback)

    /**
     * A first page that could not be read (e.g. offline) is asked for again.
     */
    fun onResume() {
        loadInitialMessages()
    }

    fun setMessagesListener(listener: MessagesListener?) {
        mListener = listener
    }

    fun setMKeepRoomHistory(keepRoomHistory: Boolean) {
        mKeepRoomHistory = keepRoomHistory
    }

    fun onDestroy() {
        mTimeline.removeEventTimelineListener(mTimelineListener)
        mSession.dataHandler.removeListener(mEventListener)
        mTimeline.cancelPaginationRequest()
        if (!mKeepRoomHistory) {
            mTimeline.initHistory()
        }
    }
}
