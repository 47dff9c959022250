/*
 * Shows the message timeline of one chat room in a RecyclerView and keeps it in step with live,
 * paged and locally sent events. onCreateView picks a timeline (around a given event, a read-only
 * preview, or the room's live timeline) and wires a MessagesListAdapter, a MessagesService and a
 * MessageSendService to it. Those services call back through the listener overrides, which add,
 * update or remove MessageRow items in the adapter. Scrolling drives backPaginate and
 * forwardPaginate, guarded by shared flags that lock, unlock and mark requests in flight.
 * Lifecycle methods attach and detach the room event listener, cancel pending pagination, and save
 * the first visible row.
 */
package com.syvonix.finochatmessage.chat.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.custom.BubbleImageView
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.message.MessagesService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter
import com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter
import com.syvonix.finochatmessage.chat.adapter.holders.ImageVideoViewHolder
import com.syvonix.finochatmessage.chat.listener.MessageItemListener
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.EventTimeline
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomPreviewData
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.data.store.IMXStore
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.EventDisplay
import org.gallarel.androidsdk.util.JsonUtils

import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max

/**
 * Receives timeline events as MessagesService.MessagesListener and send results as
 * MessageSendService.MessageSendingListener, and applies both to messageAdapter. It is open, and
 * several members are protected or internal, so subclasses and same-module helpers such as
 * MessageListLayoutManager and MessageEventsListener share its state.
 */
open class MessageListFragment : BaseFragment(), MessagesService.MessagesListener,
    MessageSendService.MessageSendingListener {

    /**
     * Argument keys for the fragment bundle and the factory that fills them.
     * PREVIEW_MODE_UNREAD_MESSAGE is declared here, but onCreateView only compares against
     * PREVIEW_MODE_READ_ONLY.
     */
    companion object {
        private const val LOG_TAG = "MessageListFragment"

        /**
         * Possible values of ARG_PREVIEW_MODE_ID.
         */
        const val PREVIEW_MODE_READ_ONLY = "PREVIEW_MODE_READ_ONLY"
        const val PREVIEW_MODE_UNREAD_MESSAGE = "PREVIEW_MODE_UNREAD_MESSAGE"

        const val ARG_EVENT_ID = "MessageListFragment.ARG_EVENT_ID"
        const val ARG_ROOM_ID = "MessageListFragment.ARG_ROOM_ID"
        const val ARG_LAYOUT_ID = "MessageListFragment.ARG_LAYOUT_ID"
        const val ARG_MATRIX_ID = "MessageListFragment.ARG_MATRIX_ID"
        const val ARG_PREVIEW_MODE_ID = "MessageListFragment.ARG_PREVIEW_MODE_ID"

        /**
         * Marks mFirstVisibleRowY as unknown until onScrolled reads the top of the first child.
         */
        private const val UNDEFINED_VIEW_Y_POS = -12345678

        /**
         * Builds the bundle that onCreateView reads. It does not set ARG_PREVIEW_MODE_ID, so
         * onCreateView reads null for it unless it is added to the bundle separately. A null
         * eventId opens the live timeline.
         */
        fun args(
            matrixId: String,
            roomId: String,
            layoutId: Int,
            eventId: String? = null
        ): Bundle {
            return Bundle().also {
                it.putString(ARG_ROOM_ID, roomId)
                it.putInt(ARG_LAYOUT_ID, layoutId)
                it.putString(ARG_MATRIX_ID, matrixId)
                it.putString(ARG_EVENT_ID, eventId)
            }
        }

        /**
         * Creates a plain MessageListFragment with the bundle from args. Subclasses have to set
         * their own arguments.
         */
        fun newInstance(
            matrixId: String,
            roomId: String,
            layoutId: Int,
            eventId: String? = null
        ): MessageListFragment {
            val fragment = MessageListFragment()
            fragment.arguments = args(matrixId, roomId, layoutId, eventId)
            return fragment
        }
    }

    // scroll listener: activate it once the initial sync is done
    private var mIsScrollListenerSet: Boolean = false
    /**
     * Set by backPaginate when it is asked to page while the fragment is not resumed. onResume
     * clears it and runs backPaginate(true) then.
     */
    private var mFillHistoryOnResume: Boolean = false

    // UI hander
    internal lateinit var mUiHandler: Handler

    // session and User
    protected lateinit var mSession: MXSession
    protected lateinit var mUserId: String

    // store
    protected lateinit var mStore: IMXStore

    // room and event IDs
    protected lateinit var mRoomId: String
    /**
     * Id of the event the fragment was opened on, or null for the live view. It decides the
     * timeline type and where the list scrolls after the first load.
     */
    protected var mEventId: String? = null
    /**
     * Origin server timestamp of mEventId, captured in onEvent when that event passes through.
     */
    protected var mEventOriginServerTs: Long = 0

    /**
     * Either the room's live timeline or a separate timeline built around mEventId or for
     * read-only preview. isLiveTimeline on it turns on forward pagination, live event listening
     * and adapter add behaviour.
     */
    override lateinit var eventTimeLine: EventTimeline

    // the room fragment displays all events.
    private val isDisplayAllEvents: Boolean = true
    // true : display all the events
    // false : use the event formatter to display only "some" events.

    // pagination processing flag
    internal var mIsBackPaginating: Boolean = false
    /**
     * True until the first load finishes. While it is true, backPaginate refuses to run.
     * onInitialMessagesLoaded, onHistoryRequestAllowed, onTimelineInitialized and
     * cancelCatchingRequests clear it.
     */
    internal var mIsInitialSyncing: Boolean = true

    /**
     * In-flight flag for eventTimeLine.forwardPaginate. It only clears in cancelCatchingRequests
     * and onPaginateRequestError here.
     */
    internal var mIsFwdPaginating = false
    /**
     * Starts locked so nothing pages forward before the timeline is ready.
     * onHistoryRequestAllowed, onTimelineInitialized and cancelCatchingRequests unlock it.
     */
    internal var mLockFwdPagination = true
    /**
     * When true, backPaginate returns without requesting. Only cancelCatchingRequests writes it
     * here, setting it to false.
     */
    internal var mLockBackPagination = false

    // message services
    internal lateinit var mMessagesService: MessagesService
    lateinit var messageSendService: MessageSendService
        private set

    // messages list view
    lateinit var messageListView: RecyclerView
    lateinit var messageListLayoutManager: LinearLayoutManager
    lateinit var messageAdapter: AbstractMessagesAdapter<*>
        protected set

    /**
     * Usually the hosting activity, taken in onAttach if it implements ILoadListener. It shows or
     * hides the top (TYPE_BACKWARD) and bottom (TYPE_FORWARD) loading indicators.
     */
    protected var mLoadListener: ILoadListener? = null

    // room to display
    protected lateinit var room: Room
    /**
     * Copied from isDisplayAllEvents in onCreateView. canAddEvent only applies its type filter
     * when this is false.
     */
    private var mDisplayAllEvents = true

    // first visible row restored from the saved state
    private var mFirstVisibleRow = -1

    // scroll to this index when loaded
    private var mScrollToIndex = -1

    /**
     * Pixel top of the first attached child, refreshed on every onScrolled call. It holds
     * UNDEFINED_VIEW_Y_POS when no child is attached.
     */
    internal var mFirstVisibleRowY = UNDEFINED_VIEW_Y_POS

    /**
     * Taken from RoomUtils.isFirstLoadMessage(room) in onCreateView. It picks which pagination
     * thresholds the scroll listener applies.
     */
    private var isFirstLoadMessage = true

    // auto scroll if height changed
    var enableListScrollToPosition = true

    protected var mActivityOnScrollListener: IOnScrollListener? = null

    protected var mEventSyncListener: IEventSyncListener? = null

    protected var mRoomPreviewDataListener: IRoomPreviewDataListener? = null

    /**
     * Registered on the room in onResume (live timeline only) and removed in onPause, so live room
     * events arrive only while the fragment is resumed.
     */
    private val mEventsListener = MessageEventsListener(this)

    /**
     * True only while the list is being dragged, as written by onScrollStateChanged.
     */
    var mCheckSlideToHide = false

    /**
     * Optional activity callbacks. onAttach and roomPreviewData cast the activity to them, and
     * every call site tolerates their absence.
     */
    interface IRoomPreviewDataListener {
        fun getRoomPreviewData(): RoomPreviewData
    }

    /**
     * Scroll and touch notifications forwarded from messageListView to the activity.
     */
    interface IOnScrollListener {
        fun onLatestEventDisplay(atBottom: Boolean)

        fun onScroll(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)

        fun onListTouch(event: MotionEvent)

        fun onScrollStateChanged(newState: Int)

        fun onLayoutChanged()
    }

    /**
     * Told when the first batch of messages is shown, when a send finishes, and when a new event
     * is added to the list.
     */
    interface IEventSyncListener {
        fun onInitialMessagesLoaded()

        fun onEventSend(event: Event)

        fun onNewEvent(event: Event)
    }

    /**
     * Receives TYPE_BACKWARD or TYPE_FORWARD together with a show flag whenever a loading
     * indicator should change.
     */
    interface ILoadListener {

        companion object {
            const val TYPE_BACKWARD = 0
            const val TYPE_FORWARD = 1
        }

        fun refreshLoadStatus(type: Int, show: Boolean)
    }

    /**
     * Read from ServiceFactory on every access rather than cached.
     */
    private val mxMediasCache: MXMediasCache
        get() = ServiceFactory.getInstance().sessionManager.mediaCache

    /**
     * retainInstance keeps this object across configuration changes, so onCreateView runs again
     * for the new activity while fields from before are kept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Main-looper handler used to post onInitialMessagesLoaded work onto the UI thread.
        mUiHandler = Handler(Looper.getMainLooper())

        // Logs, finishes the activity and returns the base view without any list. This leaves
        // mMessagesService uninitialized, which the lifecycle overrides check before touching it.
        fun error(msg: String): View? {
            Log.e(LOG_TAG, msg)
            activity?.finish()
            return view
        }

        // The user id, session and room id must all be present. Any missing one ends setup through
        // error() before the layout is inflated.
        mUserId = arguments?.getString(ARG_MATRIX_ID) ?: return error("no user id")

        mSession = ServiceFactory.getInstance().sessionManager.currentSession
                ?: return error("no session")

        mStore = mSession.dataHandler.store

        val roomId = arguments?.getString(ARG_ROOM_ID) ?: return error("no room id")

        // The layout comes from ARG_LAYOUT_ID and must contain listView_messages and
        // default_share_element_view.
        val fragView = inflater.inflate(arguments!!.getInt(ARG_LAYOUT_ID), container, false)

        initMessageListView(fragView)

        defaultSharedElementView = fragView.findViewById(R.id.default_share_element_view)
        sharedElementView = defaultSharedElementView

        // Reset because a retained instance may already have had the listener flag set on a
        // previous view.
        mIsScrollListenerSet = false

        // if there is a saved index, use it, else use -1
        if (null != savedInstanceState) {
            // The saved first row is reused only when the saved room id matches this room, so a
            // different room starts at -1.
            val savedRoomId = savedInstanceState.getString("ROOM_ID")
            if (roomId == savedRoomId) {
                mFirstVisibleRow = savedInstanceState.getInt("FIRST_VISIBLE_ROW", -1)
            }
        }

        // Priority order: an event id gives a timeline centred on that event, read-only preview
        // gives a fresh timeline for the room, and otherwise the room's live timeline is used.
        mEventId = arguments?.getString(ARG_EVENT_ID)
        val previewMode = arguments?.getString(ARG_PREVIEW_MODE_ID)

        if (!TextUtils.isEmpty(mEventId)) {
            eventTimeLine = EventTimeline(mSession.dataHandler, roomId, mEventId)
            room = eventTimeLine.room
        } else if (PREVIEW_MODE_READ_ONLY == previewMode) {

            eventTimeLine = EventTimeline(mSession.dataHandler, roomId)
            room = eventTimeLine.room
        } else if (!TextUtils.isEmpty(roomId)) {
            room = mSession.dataHandler.getRoom(roomId)
            eventTimeLine = room.liveTimeLine
        }

        messageAdapter = MessagesListAdapter(activity!!, mSession, room, mxMediasCache)
        // Preview mode applies only when no event id was given and the mode is read-only, which
        // matches the second branch above.
        messageAdapter.setIsPreviewMode(TextUtils.isEmpty(mEventId) && PREVIEW_MODE_READ_ONLY == previewMode)

        messageAdapter.mMessageItemListener = MessageItemListener(activity!!, room, this)

        messageListView.adapter = messageAdapter
        messageListView.setWillNotDraw(false)

        // Applied to the chosen room before the services below are built on it.
        mSession.dataHandler.checkRoom(room)

        mRoomId = room.roomId

        isFirstLoadMessage = RoomUtils.isFirstLoadMessage(room)

        mDisplayAllEvents = isDisplayAllEvents

        // MessagesService drives loading and reports back through this fragment as its listener.
        // init() starts it, so the adapter and listview must already be wired.
        mMessagesService = MessagesService(mSession, mRoomId, this)
        mMessagesService.init()

        // Sending goes through this service, and its results come back in onEventSentStateUpdated,
        // onEventSent and the send success or fail overrides.
        messageSendService = MessageSendService(mSession, room, this)

        return fragView
    }

    /**
     * Sets up the RecyclerView: item animator, custom layout manager, a layout-change listener
     * that follows the keyboard, and a touch listener that ends text selection.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initMessageListView(view: View) {
        // Change animations are off, so in-place row updates redraw without a cross-fade.
        val itemAnimator = DefaultItemAnimator().apply {
            supportsChangeAnimations = false
        }

        messageListView = view.findViewById(R.id.listView_messages)
        messageListView.itemAnimator = itemAnimator
        // Created with this fragment, non-reversed and vertical, so index 0 is the oldest row at
        // the top.
        messageListLayoutManager = MessageListLayoutManager(this, activity, RecyclerView.VERTICAL, false)
        messageListLayoutManager.isSmoothScrollbarEnabled = true
        messageListView.layoutManager = messageListLayoutManager
        messageListView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (!enableListScrollToPosition) return
                // The sum of the bottom and top shifts catches a resize from either edge. For
                // example, a keyboard raising the bottom by 800 px gives a delta of 800, which
                // exceeds dip(80) on most screens.
                val delta = abs((bottom - oldBottom) + (top - oldTop))
                // On the live view, a large resize scrolls to the end so the latest message stays
                // visible. On an event timeline it only notifies the activity, and only after the
                // initial load.
                if ((mEventId == null) && (delta > requireActivity().dip(80))) {
                    messageListView.smoothScrollToPosition(messageAdapter.itemCount)
                } else if (!mIsInitialSyncing && (delta > requireActivity().dip(80))) {
                    mActivityOnScrollListener?.onLayoutChanged()
                }
            }
        })
        // Any touch outside the body of the row whose text is selected cancels that selection.
        messageListView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                mActivityOnScrollListener?.onListTouch(event)

                val selectedTextViewHolder = messageAdapter.selectedTextViewHolder
                if (selectedTextViewHolder != null) {
                    //hide select
                    val itemView = selectedTextViewHolder.itemView
                    val textBodyView = itemView.findViewById<View>(R.id.msg_body)
                    val textLocation = IntArray(2)
                    textBodyView.getLocationOnScreen(textLocation)
                    val rc = Rect(
                        textLocation[0],
                        textLocation[1],
                        textLocation[0] + textBodyView.width,
                        textLocation[1] + textBodyView.height
                    )
                    val x = event.rawX.toInt()
                    val y = event.rawY.toInt()
                    // Both the rectangle and the touch point use screen coordinates
                    // (getLocationOnScreen and rawX/rawY), so the comparison holds regardless of
                    // list scroll.
                    if (!rc.contains(x, y)) {
                        selectedTextViewHolder.selectableTextHelper?.cancelSelect()
                        messageAdapter.selectedTextViewHolder = null
                    }
                }
                // Returning false lets the RecyclerView still scroll and dispatch the touch.
                return false
            }
        })
        // Disabled so the list does not take part in parent nested scrolling.
        messageListView.isNestedScrollingEnabled = false
    }

    /**
     * Returns null when index is at or beyond itemCount.
     */
    fun getEvent(index: Int): Event? {
        var event: Event? = null
        if (messageAdapter.itemCount > index) {
            event = messageAdapter.getItem(index).event
        }
        return event
    }

    /**
     * Stored for onInitialMessagesLoaded, which scrolls to it and then resets it to -1.
     */
    fun scrollToIndexWhenLoaded(index: Int) {
        mScrollToIndex = index
    }

    /**
     * Result of one back-pagination page. It keeps the reading position steady, optionally chains
     * further pages, and sends failures to onPaginateRequestError.
     */
    private inner class BackPaginateCallback(
        refFragment: MessageListFragment,
        offset: Int,
        private val mFillHistory: Boolean,
        activity: Activity?
    ) : SimpleApiCallback<Int>() {

        /**
         * Both the fragment and the activity are held weakly, and onSuccess does nothing if either
         * is gone or the activity is finishing.
         */
        private val mWeakFragment: WeakReference<MessageListFragment> =
            WeakReference(refFragment)

        private val mWeakActivity: WeakReference<Activity> = WeakReference(activity)

        /**
         * itemCount before the request. Subtracting it from the count after the request gives the
         * number of rows inserted at the front.
         */
        private val mOffset: Int = offset

        override fun onSuccess(info: Int) {
            val fragment = mWeakFragment.get()
            val activity = mWeakActivity.get()

            // Work is skipped entirely when the screen has gone away, which also leaves
            // mIsBackPaginating unchanged.
            if (fragment != null && activity != null && !activity.isFinishing) {

                val count = messageAdapter.itemCount - mOffset
                Log.d(LOG_TAG, "requestHistory : add")

                // The first visible position and its top offset inside the padding are read before
                // any further pagination is started, so the restore below uses the pre-insert
                // anchor.
                var index = messageListLayoutManager.findFirstVisibleItemPosition()
                var viewAtTop: View? = messageListView.getChildAt(0)
                var topMargin: Int = if (viewAtTop == null) {
                    0
                } else {
                    viewAtTop.top - messageListView.paddingTop
                }

                // Cleared before chaining, otherwise backPaginate(true) would see a request still
                // in flight and return.
                mIsBackPaginating = false

                // When filling history, pages keep being requested until canBackPaginate turns
                // false. Otherwise the first completed page enables scroll-driven paging.
                if (mFillHistory && mMessagesService.canBackPaginate()) {
                    backPaginate(true)
                } else {
                    if (!mIsScrollListenerSet) {
                        setMessageListViewScrollListener()
                    }
                }

                Log.d(LOG_TAG, "requestHistory : requestHistory insert count  $count")

                // Shift the first visible index by the inserted count and keep its pixel offset so
                // the same row stays under the finger. For example, with index 3, topMargin -20
                // and 25 new rows, the list scrolls to 28 with offset -20.
                val position = index + count

                messageListLayoutManager.scrollToPositionWithOffset(position, topMargin)
            }
        }

        /**
         * All three failure kinds go to the same handler.
         */
        override fun onUnexpectedError(e: Exception) {
            onError(e)
        }

        override fun onNetworkError(e: Exception) {
            onError(e)
        }

        override fun onMatrixError(e: MatrixError) {
            onError(e)
        }

        /**
         * Typed Any because the failures come as both Exception and MatrixError.
         */
        private fun onError(e: Any) {
            val fragment = mWeakFragment.get()

            if (null != fragment) {
                fragment.onPaginateRequestError(e)
            }
        }
    }

    /**
     * Shows a toast for the failure, hides both loading indicators and clears the back-pagination
     * flag. Without an attached activity it does nothing, not even clear the flag.
     */
    internal fun onPaginateRequestError(e: Any?) {

        val activity = activity
        if (activity != null) {

            // Exceptions get the generic network message, MatrixError gets its localized message.
            // The toasts use strings from the SDK's R class.
            if (e is Exception) {
                Log.e(LOG_TAG, "Network error: " + e.message)
                Toast.makeText(
                    activity,
                    activity.getString(org.gallarel.androidsdk.R.string.network_error),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (e is MatrixError) {
                val matrixError = e
                Log.e(LOG_TAG, "Matrix error : " + matrixError.errcode + " - " + matrixError.localizedMessage)
                Toast.makeText(
                    activity,
                    activity.getString(org.gallarel.androidsdk.R.string.matrix_error) + " : " + matrixError.localizedMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Both indicators are hidden because this handler serves pagination failures in either
            // direction.
            hideLoadingBackProgress()
            hideLoadingForwardProgress()

            Log.d(LOG_TAG, "requestHistory failed $e")

            mIsBackPaginating = false
        }
    }

    /**
     * Forward the current pagination request
     */
    private fun forwardPaginate() {
        // Each guard returns early without touching any flag. Forward paging needs an unlocked,
        // non-live timeline with no request pending and a resumed fragment.
        if (mLockFwdPagination) {
            Log.d(LOG_TAG, "The forward pagination is locked.")
            return
        }

        // On the live timeline, new events arrive through the event listener instead of forward
        // pagination.
        if (eventTimeLine.isLiveTimeline) {
            Log.d(LOG_TAG, "The forward pagination is not supported for the live timeline.")
            return
        }

        if (mIsFwdPaginating) {
            Log.d(LOG_TAG, "A forward pagination is in progress, please wait.")
            return
        }

        // if fragment is not resumed, do not forward paginate
        if (!isResumed) {
            Log.d(LOG_TAG, "ignore forward pagination because the fragment is not active")
            return
        }

        // The indicator is shown before the request and hidden again if forwardPaginate reports
        // that nothing was started.
        showLoadingForwardProgress()

        // Current row count, passed as the insertion point for rows appended at the end.
        val positionFirstItem = messageAdapter.itemCount

        // forwardPaginate returns whether a request actually started, which becomes the in-flight
        // flag.
        mIsFwdPaginating = eventTimeLine.forwardPaginate(ForwardPaginateCallback(this, positionFirstItem))

        if (mIsFwdPaginating) {
            Log.d(LOG_TAG, "forwardPaginate starts")
            showLoadingForwardProgress()
        } else {
            hideLoadingForwardProgress()
            Log.d(LOG_TAG, "forwardPaginate nothing to do")
        }
    }

    /**
     * The initial load reuses the backward indicator.
     */
    override fun showInitLoading() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_BACKWARD, true)
    }

    override fun hideInitLoading() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_BACKWARD, false)
    }

    fun hideLoadingForwardProgress() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_FORWARD, false)
    }

    fun hideLoadingBackProgress() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_BACKWARD, false)
    }

    private fun showLoadingBackProgress() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_BACKWARD, true)
    }

    private fun showLoadingForwardProgress() {
        mLoadListener?.refreshLoadStatus(ILoadListener.TYPE_FORWARD, true)
    }

    /**
     * Aborts any timeline pagination request and resets every pagination flag and lock to idle, so
     * after onPause the next scroll can page again without waiting for a lost callback.
     */
    private fun cancelCatchingRequests() {
        eventTimeLine.cancelPaginationRequest()

        mIsInitialSyncing = false
        mIsBackPaginating = false
        mIsFwdPaginating = false

        mLockBackPagination = false
        mLockFwdPagination = false
        hideInitLoading()
        hideLoadingBackProgress()
        hideLoadingForwardProgress()
    }

    /**
     * Thumbnail limits come from the adapter's sizing.
     */
    override val maxThumbnailHeight: Int
        get() = messageAdapter.getMaxThumbnailHeight()

    override val maxThumbnailWidth: Int
        get() = messageAdapter.getMaxThumbnailWith()

    /**
     * Resolves the activity as IRoomPreviewDataListener on first use and caches it. It returns
     * null when there is no activity or the activity does not implement the interface, in which
     * case the cast failure is logged.
     */
    val roomPreviewData: RoomPreviewData?
        get() {
            if (activity != null) {
                if (mRoomPreviewDataListener == null) {
                    try {
                        mRoomPreviewDataListener = activity as IRoomPreviewDataListener
                    } catch (e: ClassCastException) {
                        Log.e(LOG_TAG, "getRoomPreviewData failed with " + e.localizedMessage)
                    }
                }
                if (mRoomPreviewDataListener != null) {
                    return mRoomPreviewDataListener!!.getRoomPreviewData()
                }
            }
            return null
        }

    /**
     * Installed only once, by setMessageListViewScrollListener, so paging from scrolling starts
     * only after the first load or pagination has settled.
     */
    private val mScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        // Forwards scroll metrics to the activity and reports whether the newest row is fully on
        // screen. Exceptions from the activity's callbacks are logged and swallowed.
        private fun manageScrollListener(
            view: RecyclerView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            if (mActivityOnScrollListener != null) {
                try {
                    mActivityOnScrollListener!!.onScroll(firstVisibleItem, visibleItemCount, totalItemCount)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "## manageScrollListener : onScroll failed " + e.message)
                }

                // True only when the last visible index reaches the end of the list and the last
                // child's bottom fits within the view height.
                var isLatestDisplayed = false

                // test if the current user is a the bottom of the chat
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                    // get the last visible item
                    val lastChild = view!!.getChildAt(visibleItemCount - 1)
                    // the latest event is fully displayed
                    if (null != lastChild && lastChild.top + lastChild.height <= view.height) {
                        isLatestDisplayed = true
                    }
                }

                // Called on every scroll, so the activity gets false whenever the last row is cut
                // off or scrolled away.
                try {
                    mActivityOnScrollListener!!.onLatestEventDisplay(isLatestDisplayed)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "## manageScrollListener : onLatestEventDisplay failed " + e.message)
                }
            }
        }

        // Paging is checked when a drag starts. For example, with 50 rows and the last visible at
        // 42, 42 + 10 >= 50 pages forward. With the first visible at 5, it pages back.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Recomputed on every state change, so it falls back to false once the drag becomes
            // settling or idle.
            mCheckSlideToHide = newState == RecyclerView.SCROLL_STATE_DRAGGING
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                val firstItem = messageListLayoutManager.findFirstVisibleItemPosition()
                val lastItem = messageListLayoutManager.findLastVisibleItemPosition()
                val size = messageAdapter.itemCount

                // An empty list always asks for history.
                if (size > 0) {
                    // On a first load, rows near the end take precedence over rows near the top.
                    // Otherwise a list of exactly two rows asks for history directly, and larger
                    // lists use the same near-end and near-top tests.
                    if (isFirstLoadMessage) {
                        if (lastItem + 10 >= size) {
                            Log.d(LOG_TAG, "onScrollStateChanged - forwardPaginate 1")
                            forwardPaginate()
                        } else if (firstItem < 10) {
                            Log.d(LOG_TAG, "onScrollStateChanged - request history 1")
                            backPaginate(false)
                        }
                    } else {

                        if (size == 2) {
                            Log.d(LOG_TAG, "onScrollStateChanged - request history 2")
                            backPaginate(false)
                        } else {
                            if (lastItem + 10 >= size) {
                                Log.d(LOG_TAG, "onScrollStateChanged - forwardPaginate 2")
                                forwardPaginate()
                            } else if (firstItem < 10) {
                                Log.d(LOG_TAG, "onScrollStateChanged - request history 3")
                                backPaginate(false)
                            }
                        }

                    }
                } else {
                    Log.d(LOG_TAG, "onScrollStateChanged - request history 4")
                    backPaginate(false)
                }
            }
            if (mActivityOnScrollListener != null) {
                try {
                    mActivityOnScrollListener!!.onScrollStateChanged(newState)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "## manageScrollListener : onScrollStateChanged failed " + e.message)
                }

            }
        }

        // Runs on every scroll step. It refreshes the top-row pixel position, decides on paging,
        // then notifies the activity.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Reset first so the value stays undefined when no child is attached.
            mFirstVisibleRowY = UNDEFINED_VIEW_Y_POS

            val firstItem = messageListLayoutManager.findFirstVisibleItemPosition()
            // Count of visible rows, derived from the first and last visible positions. For
            // example, first 3 and last 12 give 10.
            val childCount = messageListLayoutManager.findLastVisibleItemPosition() - firstItem + 1
            val itemCount = messageListLayoutManager.itemCount

            messageListView.getChildAt(0)?.let {
                mFirstVisibleRowY = it.top
            }

            // Back paging needs the top within 10 rows, the whole list not fitting on screen, and
            // at least one visible row. After a non-first load it also needs more than two rows.
            if ((firstItem < 10) && (childCount != itemCount) && (childCount != 0)) {
                if (isFirstLoadMessage) {
                    backPaginate(false)
                } else {
                    if (itemCount > 2) {
                        backPaginate(false)
                    }
                }
            } else if (firstItem + childCount + 10 >= itemCount) {
                // Near the end, for example first 30, visible 12 and total 50 gives 52 >= 50, so a
                // forward page is requested, subject to forwardPaginate's own guards.
                forwardPaginate()
            }

            manageScrollListener(recyclerView, firstItem, childCount, itemCount)
        }
    }

    /**
     * Requests one older page through mMessagesService. With fillHistory it keeps requesting from
     * the callback until no more history exists. Calls while a page is in flight, during the
     * initial load or while locked are ignored.
     */
    fun backPaginate(fillHistory: Boolean) {
        if (mIsBackPaginating) {
            Log.d(LOG_TAG, "backPaginate is in progress : please wait")
            return
        }

        if (mIsInitialSyncing) {
            Log.d(LOG_TAG, "backPaginate : an initial sync is in progress")
            return
        }

        if (mLockBackPagination) {
            Log.d(LOG_TAG, "backPaginate : The back pagination is locked.")
            return
        }

        // When history is exhausted, the scroll listener is still installed below so forward
        // paging and activity callbacks keep working.
        if (mMessagesService.canBackPaginate()) {
            // do not paginate while the fragment is not resumed
            if (!isResumed) {
                Log.d(LOG_TAG, "backPaginate : the fragment is not anymore active")
                // Recorded so onResume requests the fill once the fragment is active again.
                mFillHistoryOnResume = true

                return
            }

            // Row count before the request, handed to the callback to work out how many rows were
            // inserted.
            val adapterPos = messageAdapter.itemCount

            mIsBackPaginating = mMessagesService.backPaginate(
                BackPaginateCallback(this, adapterPos, fillHistory, activity)
            )

            // The indicator is shown only when a request really started and an activity exists to
            // display it.
            if (mIsBackPaginating && activity != null) {
                Log.d(LOG_TAG, "backPaginate : starts")
                showLoadingBackProgress()
            } else {
                Log.d(LOG_TAG, "requestHistory : nothing to do")
            }
        } else {
            Log.d(LOG_TAG, "backPaginate : cannot back paginating again")
            setMessageListViewScrollListener()
        }
    }

    /**
     * Add or update a forward event in the list.
     */
    private fun addForwardMessages(event: Event, eventState: RoomState) {
        // A sent message first shows as a local row keyed by its transaction id. When the server
        // echo arrives with that transaction id, the row is updated in place instead of being
        // duplicated.
        val transactionId = event.unsigned?.transaction_id
        Log.d(LOG_TAG, "addForwardMessages,eventId:${event.eventId},localId:$transactionId")
        if (transactionId != null && messageAdapter.getMessageRow(transactionId) != null) {
            Log.w(LOG_TAG, "onEvent local event already exist, update pre event")
            messageAdapter.updateEventById(event, transactionId)
        } else if (messageAdapter.getMessageRow(event.eventId) != null) {
            Log.w(LOG_TAG, "onEvent event already exist, update pre event")
            messageAdapter.updateEventById(event, event.eventId)
        } else {
            // Only new events are appended. The live-timeline flag is passed to the adapter along
            // with the row.
            messageAdapter.add(MessageRow(event, eventState), eventTimeLine.isLiveTimeline)
        }
        // Called for updates as well as inserts.
        mEventSyncListener?.onNewEvent(event)
    }

    /**
     * Routes each timeline event by direction: forward events are appended, updated, handled as
     * redactions or sent to RoomActivity, and backward events are prepended.
     */
    override fun onEvent(event: Event, direction: EventTimeline.Direction, eventState: RoomState) {
        // Records the timestamp of the event the fragment was opened on when it comes through.
        if (event.eventId == mEventId) {
            mEventOriginServerTs = event.originServerTs
        }

        // The content is parsed once and reused below to tell ConvoMessage layouts apart.
        val message = JsonUtils.toMessage(event.content)
        when (direction) {
            EventTimeline.Direction.FORWARDS -> {
                // Redactions and m.room.ext.chatwith events both go through the redaction path,
                // which may update or remove an existing row before the event itself is added.
                if ("m.room.redaction" == event.type || "m.room.ext.chatwith" == event.type) {
                    addForwardRedacted(event, eventState)
                } else {
                    // ConvoMessages whose layout is assist, a simple notice or a fixed display go
                    // to RoomActivity notifications instead of the list. Those calls do nothing
                    // when the activity is not a RoomActivity.
                    if (canAddEvent(event)) {
                        if (message is ConvoMessage) {
                            if (message.layout.type == "assist") {
                                (activity as? RoomActivity)?.notifyAssist(message)
                            } else if ("simple" == message.layout.type && "notice" == message.layout.display.type) {
                                (activity as? RoomActivity)?.notifyNotice(message)
                            } else if ("fixed" == message.layout.display.type) {
                                (activity as? RoomActivity)?.notifyFixed(message, true)
                            } else {
                                addForwardMessages(event, eventState)
                            }
                        } else {
                            addForwardMessages(event, eventState)
                        }
                    }
                }
            }
            // History rows are prepended. ConvoMessages are kept only if their display type is
            // inplace or replace, while other event content is kept whenever canAddEvent allows
            // it.
            EventTimeline.Direction.BACKWARDS -> {
                if (canAddEvent(event) && (message !is ConvoMessage || listOf(
                        "inplace",
                        "replace"
                    ).contains(message.layout.display.type))
                ) {
                    messageAdapter.addToFront(MessageRow(event, eventState))
                }
            }
        }
    }

    /**
     * Updates or removes the row of the event named by event.redacts, then adds the redaction
     * event itself as a row if it passes canAddEvent and has an id.
     */
    private fun addForwardRedacted(event: Event, state: RoomState) {
        val messageRow = messageAdapter.getMessageRow(event.redacts)
        messageRow?.let {
            val handler = mSession.dataHandler
            // The stored copy holds the post-redaction content. If the store no longer has the
            // event, the row is removed outright.
            val redactedRedactEvent = handler.store.getEvent(event.redacts, event.roomId)
            if (redactedRedactEvent == null) {
                messageAdapter.removeEventById(event.redacts)
            } else {
                messageRow.updateEvent(redactedRedactEvent)
                val updatedMessage = messageRow.event
                var isRedactedEvent = false
                // A redacted event left with no content, or one that EventDisplay renders as empty
                // text, is treated as fully redacted and removed. The text check runs only when an
                // activity is available.
                if (updatedMessage.contentAsJsonObject == null || updatedMessage.contentAsJsonObject.entrySet().size == 0) {
                    isRedactedEvent = true
                } else if (activity != null) {
                    // an event without textual display is removed
                    val eventDisplay = EventDisplay(activity, redactedRedactEvent, state)
                    val text = eventDisplay.textualDisplay

                    if (TextUtils.isEmpty(text)) {
                        isRedactedEvent = true
                    }
                }
                if (isRedactedEvent) {
                    messageAdapter.removeEventById(redactedRedactEvent.eventId)
                }
            }
        }

        if (canAddEvent(event) && event.eventId != null) {
            val newMessageRow = MessageRow(event, state)
            messageAdapter.add(newMessageRow, eventTimeLine.isLiveTimeline)
        }
    }

    /**
     * Filter the unwanted event types.
     *
     * @param event the event to test
     * @return true if the event can be added to the list
     */
    private fun canAddEvent(event: Event): Boolean {
        // Always true while mDisplayAllEvents is true. Otherwise only the listed room message,
        // encryption, name, topic, member, third-party-invite, history-visibility and chatwith
        // types pass.
        val eventType = event.type

        return if (mDisplayAllEvents) true else "m.room.message" == eventType
                || "m.room.encrypted" == eventType
                || "m.room.encryption" == eventType
                || "m.room.name" == eventType
                || "m.room.topic" == eventType
                || "m.room.member" == eventType
                || "m.room.third_party_invite" == eventType
                || "m.room.history_visibility" == eventType
                || "m.room.ext.chatwith" == eventType

    }

    /**
     * Reflects local send progress for states other than SENT. A row whose content was dropped is
     * removed, an existing row is redrawn, and an unknown event is appended with the room's
     * current state.
     */
    override fun onEventSentStateUpdated(event: Event) {
        if (event.mSentState != Event.SentState.SENT) {
            val messageRow = messageAdapter.getMessageRow(event.eventId)
            when {
                event.content == null -> {
                    messageAdapter.removeEventById(event.eventId)
                }
                messageRow != null -> {
                    // refresh only if there is a displayed message
                    messageAdapter.notifyItemChanged(messageRow)
                }
                else -> {
                    messageAdapter.add(MessageRow(event, room.state), true)
                }
            }
        }
    }

    /**
     * Pass-throughs that let the services change the adapter through this fragment.
     */
    override fun addMessageRow(messageRow: MessageRow) {
        messageAdapter.add(messageRow)
    }

    override fun notifyItemChanged(row: MessageRow?) {
        messageAdapter.notifyItemChanged(row)
    }

    /**
     * Posted to the UI thread because the adapter and layout manager are touched. On the live
     * timeline it scrolls to a requested index or the last row. On an event timeline it scrolls to
     * and highlights mEventId. Both paths end by installing the scroll listener or starting the
     * history fill.
     */
    override fun onInitialMessagesLoaded() {

        mUiHandler.post(object : Runnable {
            override fun run() {
                hideLoadingBackProgress()

                if (messageListView.adapter == null) {
                    messageListView.adapter = messageAdapter
                }

                // On the live timeline, mIsInitialSyncing is still true here unless
                // onHistoryRequestAllowed already cleared it. Until then, backPaginate(true)
                // returns without paging.
                if (eventTimeLine.isLiveTimeline) {

                    // A pending index from scrollToIndexWhenLoaded wins over jumping to the newest
                    // row, and it is consumed once.
                    if (messageAdapter.itemCount > 0) {
                        messageAdapter.notifyDataSetChanged()
                        if (mScrollToIndex >= 0) {
                            messageListLayoutManager.scrollToPosition(mScrollToIndex)
                            mScrollToIndex = -1
                        } else {
                            messageListLayoutManager.scrollToPosition(messageAdapter.itemCount - 1)
                        }
                    }

                    // If the top of the list is already within 10 rows of the start, more history
                    // is loaded so the screen fills. Otherwise the load is marked done and scroll
                    // paging is enabled.
                    if (messageListView.visibility == View.VISIBLE &&
                        messageListLayoutManager.findFirstVisibleItemPosition() < 10
                        ) {
                        Log.d(LOG_TAG, "onInitialMessagesLoaded : fill history")
                        backPaginate(true)
                    } else {
                        Log.d(LOG_TAG, "onInitialMessagesLoaded : history should be filled")
                        mIsInitialSyncing = false
                        setMessageListViewScrollListener()
                    }

                } else {
                    Log.d(LOG_TAG, "onInitialMessagesLoaded : default behaviour")

                    // scroll to the requested event
                    if (mEventId != null && mScrollToIndex <= 0) {
                        // Finds the opened event's row and scrolls it 10 px below the top.
                        // mScrollToIndex is used only as a temporary and reset right away.
                        mScrollToIndex = this@MessageListFragment.messageAdapter.getAllRows().indexOfFirst { it.event.eventId == mEventId }
                        messageListLayoutManager.scrollToPositionWithOffset(mScrollToIndex, 10)
                        mScrollToIndex = -1
                    }

                    // scroll to the requested index
                    if (messageAdapter.itemCount != 0) {
                        // Only a strictly positive pending index is applied here, so index 0 is
                        // never scrolled to by this step.
                        if (mScrollToIndex > 0) {
                            messageListLayoutManager.scrollToPosition(mScrollToIndex)
                            mScrollToIndex = -1
                        }
                    }

                    // The opened event's row, if present, gets the adapter's highlight effect.
                    val row = messageAdapter.getMessageRow(mEventId)
                    row?.let {
                        messageAdapter.blingbling(messageListView, it)
                    }

                    mIsInitialSyncing = false

                    setMessageListViewScrollListener()
                }

                // Direct rooms recompute which row carries the other user's read marker.
                if (room.state.is_direct) {
                    messageAdapter.calculateDirectLastReadRow()
                }

                // Notifies the activity last, after the list has its final position.
                mEventSyncListener?.onInitialMessagesLoaded()
            }
        })
    }

    override fun onLiveEventsChunkProcessed() {

    }

    /**
     * Allows paging. It installs the scroll listener, unlocks forward pagination, ends the
     * initial-load state and makes sure the adapter is attached.
     */
    override fun onHistoryRequestAllowed() {
        setMessageListViewScrollListener()

        mLockFwdPagination = false
        mIsInitialSyncing = false
        if (messageListView.adapter == null) {
            messageListView.adapter = messageAdapter
        }
    }

    override fun removeEventById(eventId: String) {
        messageAdapter.removeEventById(eventId)
    }

    /**
     * The timeline is initialized.
     */
    override fun onTimelineInitialized() {
        // do not go on if the activity is gone or finishing
        if (activity == null || activity!!.isFinishing) {
            return
        }

        // Unlocks forward paging for the event-context timeline and ends the initial-load state.
        mLockFwdPagination = false

        // the requested event context is loaded
        mIsInitialSyncing = false

        messageAdapter.notifyDataSetChanged()

        // Setting the adapter again makes the RecyclerView rebind all rows.
        messageListView.adapter = messageAdapter
    }

    /**
     * Set the scroll listener for the messages list view.
     */
    internal fun setMessageListViewScrollListener() {
        // Guarded so the listener is never added twice. The flag resets only in onCreateView.
        if (!mIsScrollListenerSet) {
            mIsScrollListenerSet = true
            messageListView.addOnScrollListener(mScrollListener)
        }
    }

    /**
     * Direct rooms recompute the read-marker row. Other rooms redraw the last row, where receipts
     * are shown.
     */
    override fun onReceiptEvent(senderIds: List<String>?) {
        if (room.state.is_direct) {
            messageAdapter.calculateDirectLastReadRow()
        } else {
            messageAdapter.notifyItemChanged(messageAdapter.itemCount - 1)
        }
    }

    /**
     * Empties the list. Nothing here reloads it.
     */
    override fun onRoomFlush() {
        messageAdapter.clear()
    }

    /**
     * Swaps the temporary row of a sent message for the server event. If the final event is
     * already listed, the temporary row keyed by preEventId is removed to avoid duplicates.
     */
    override fun onEventSent(event: Event?, preEventId: String?) {
        // event must not be null. The assertion throws otherwise and smart-casts it for the lines
        // below.
        event!!
        Log.d(LOG_TAG, "onEventSent:eventId：${event.eventId},preEventId:${preEventId}")
        // The adapter lookup for preEventId below asserts it is non-null, so a sent event that is
        // not yet listed must come with a pre-event id.
        if (messageAdapter.getMessageRow(event.eventId) == null) {
            //event not in list now
            if (canAddEvent(event)) {
                //can add
                if (messageAdapter.getMessageRow(preEventId!!) != null) {
                    Log.d(LOG_TAG, "onEventSent update preEvent")
                    messageAdapter.updateEventById(event, preEventId)
                } else {
                    Log.e(LOG_TAG, "onEventSent cann't find preEvent, add new row,event:${event.eventId}")
                    messageAdapter.add(MessageRow(event, room.state), true)
                }
                mEventSyncListener?.onNewEvent(event)
            } else {
                // If the event type is filtered out, the temporary row is dropped with nothing to
                // replace it.
                Log.w(LOG_TAG, "onEventSent:event already add , remove prevEvent")
                messageAdapter.removeEventById(preEventId ?: "")
            }
        } else {
            //remove pre
            Log.w(LOG_TAG, "onEventSent:event already add , remove prevEvent")
            messageAdapter.removeEventById(preEventId ?: "")
        }
        // The activity is told about every completed send, including the ones that only removed a
        // row.
        mEventSyncListener?.onEventSend(event)
    }

    /**
     * Stops the adapter, stops live updates for the room and cancels any pending pagination so no
     * callback lands while paused.
     */
    override fun onPause() {
        super.onPause()
        // Nothing was set up when onCreateView returned early.
        if (!::mMessagesService.isInitialized) return

        messageAdapter.onPause()
        room.removeEventListener(mEventsListener)

        // cancel any pending pagination request
        cancelCatchingRequests()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the service, re-registers for live room events on the live timeline, and runs a
        // history fill deferred by backPaginate.
        if (!::mMessagesService.isInitialized) return
        mMessagesService.onResume()

        // The room is looked up again rather than using the room field, and nothing is registered
        // if the lookup returns null.
        if (eventTimeLine.isLiveTimeline) {
            mSession.dataHandler.getRoom(mRoomId, false)?.addEventListener(mEventsListener)
        }

        if (mFillHistoryOnResume) {
            mFillHistoryOnResume = false
            backPaginate(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches this fragment from the service before destroying it, so no callback reaches a
        // torn-down view.
        if (!::mMessagesService.isInitialized) return
        mMessagesService.setMessagesListener(null)
        mMessagesService.onDestroy()
        messageAdapter.onDestroyView()
    }

    /**
     * The room id is saved with the row so onCreateView can reject the row for a different room.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // save the scroll indexes
        val firstVisibleRow = messageListLayoutManager.findFirstVisibleItemPosition()
        outState.putString("ROOM_ID", mRoomId)
        outState.putInt("FIRST_VISIBLE_ROW", firstVisibleRow)
    }

    /**
     * Tells the service to keep room history when a first visible row was restored, which
     * onCreateView sets only for the same room.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (::mMessagesService.isInitialized) {
            mMessagesService.setMKeepRoomHistory(-1 != mFirstVisibleRow)
        }
    }

    override fun onEventSendSuccess(event: Event) {
        super.onEventSendSuccess(event)
    }

    override fun onEventSendFail(event: Event, code: String, error: String) {
        super.onEventSendFail(event, code, error)
    }

    /**
     * Set in onCreateView. sharedElementView is the view mapped in onMapSharedElements and starts
     * as the default placeholder.
     */
    private lateinit var defaultSharedElementView: View
    private lateinit var sharedElementView: View

    /**
     * Picks the view for a returning shared-element transition. It uses the image of the event's
     * row when that row is laid out as an ImageVideoViewHolder, otherwise the placeholder pinned
     * to the top, bottom or centre. Then it resumes the postponed transition.
     */
    fun onActivityReenter(eventId: String) {
        // An event missing from the store or from the adapter falls back to the centred
        // placeholder.
        if (mStore.getEvent(eventId, mRoomId) == null) {
            updateDefaultSharedElementViewLayout(0)
            sharedElementView = defaultSharedElementView
        } else {
            val messageRow = messageAdapter.getMessageRow(eventId)
            if (messageRow == null) {
                updateDefaultSharedElementViewLayout(0)
                sharedElementView = defaultSharedElementView
            } else {
                val position = messageAdapter.getPosition(messageRow)

                val holder = messageListView.findViewHolderForLayoutPosition(position)

                // A holder is found only for rows currently laid out, so an off-screen image row
                // also falls back to the placeholder.
                sharedElementView = if (holder is ImageVideoViewHolder) {
                    holder.itemView.findViewById<BubbleImageView>(R.id.msg_image)
                } else {
                    val firstVisible = messageListLayoutManager.findFirstVisibleItemPosition()
                    val lastVisible = messageListLayoutManager.findLastVisibleItemPosition()

                    if (position < firstVisible) {
                        // A row above the visible range pins the placeholder to the top, a row
                        // below pins it to the bottom, and a visible non-image row centres it.
                        updateDefaultSharedElementViewLayout(-1)
                    } else if (position > lastVisible) {
                        updateDefaultSharedElementViewLayout(1)
                    } else {
                        updateDefaultSharedElementViewLayout(0)
                    }

                    defaultSharedElementView
                }
            }
        }
        // Postponed enter transitions exist from API 21, so the call is gated on Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity?.startPostponedEnterTransition()
        }
    }

    /**
     * Maps only the first transition name to sharedElementView. A null map or a missing or empty
     * name leaves the map untouched.
     */
    fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
        sharedElements ?: return
        val name = names?.get(0)
        if (name.isNullOrEmpty()) {
            return
        }
        sharedElements[name] = sharedElementView
    }

    /**
     * Takes align below, above or equal to 0 for top, bottom or centre. It clears the three
     * vertical rules before adding one, so repeated calls do not stack rules. The placeholder must
     * sit in a RelativeLayout, or the cast fails.
     */
    private fun updateDefaultSharedElementViewLayout(align: Int) {
        val layoutParams = defaultSharedElementView.layoutParams as RelativeLayout.LayoutParams
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (align < 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        } else if (align > 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        defaultSharedElementView.layoutParams = layoutParams
    }

    fun refresh() {
        messageAdapter.notifyDataSetChanged()
    }

    /**
     * JvmOverloads gives Java callers a no-argument form with the 300 ms default. Negative delays
     * are clamped to 0 before posting.
     */
    @JvmOverloads
    fun scrollToBottom(delay: Int = 300) {
        messageListView.postDelayed(object : Runnable {
            override fun run() {
                messageListView.smoothScrollToPosition(messageAdapter.itemCount)
            }
        }, max(0, delay).toLong())
    }

    /**
     * Scrolls to the row of eventId and captures its image view for a shared-element transition
     * when it is an image row. If the row is not loaded yet, it pages 100 older events and tries
     * again.
     */
    fun scrollToRow(eventId: String) {
        // The row is used only when the event is in the store and already has an adapter row.
        if (mStore.getEvent(eventId, mRoomId) != null) {
            val messageRow = messageAdapter.getMessageRow(eventId)
            if (messageRow != null) {
                val position = messageAdapter.getPosition(messageRow)
                messageListView.scrollToPosition(position)
                // Looked up right after scrollToPosition, so the holder is found only if the row
                // was already laid out.
                val holder = messageListView.findViewHolderForLayoutPosition(position)
                if (holder is ImageVideoViewHolder) {
                    sharedElementView = holder.itemView.findViewById<BubbleImageView>(R.id.msg_image)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity?.startPostponedEnterTransition()
                }

                return
            }
        }
        // Each successful page triggers another attempt, so history keeps loading 100 events at a
        // time until the row appears or a request fails. Errors are only logged.
        eventTimeLine.backPaginate(100, object : ApiCallback<Int> {
            override fun onSuccess(info: Int?) {
                // Stops the retry chain once the activity is gone or finishing.
                if (activity == null || activity!!.isFinishing) {
                    return
                }

                messageAdapter.notifyDataSetChanged()
                scrollToRow(eventId)
            }

            override fun onMatrixError(e: MatrixError) {
                Log.e("RoomActivity", e.message)
            }

            override fun onNetworkError(e: Exception) {
                Log.e("RoomActivity", "", e)
            }

            override fun onUnexpectedError(e: Exception) {
                Log.e("RoomActivity", "", e)
            }
        })
    }

    /**
     * Replaces the mapped shared element and recentres the placeholder.
     */
    fun updateSharedElementView(view: View) {
        sharedElementView = view
        updateDefaultSharedElementViewLayout(0)
    }

    /**
     * Smooth-scrolls to the row or, with offsetNext, to the one after it unless the row is already
     * last. A negative position skips the scroll.
     */
    fun scrollToRow(row: MessageRow?, offsetNext: Boolean) {
        var position = messageAdapter.getPosition(row)
        if (offsetNext && position < messageListLayoutManager.itemCount - 1) {
            ++position
        }
        if (position >= 0) {
            messageListView.smoothScrollToPosition(position)
        }
    }

    /**
     * Each listener is taken from the activity only if it implements that interface, and stays
     * null otherwise. Every use checks for null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivityOnScrollListener = activity as? IOnScrollListener
        mEventSyncListener = activity as? IEventSyncListener
        mLoadListener = activity as? ILoadListener
    }
}
