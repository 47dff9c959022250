package com.syvonix.finochatmessage.chat.ui

import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.content.ScreenShotContentObserver
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.IBadgeManager
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AssistAdapter
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ChannelHelper
import com.syvonix.finochatmessage.chat.tools.CommandHelper
import com.syvonix.finochatmessage.chat.tools.GlobalCommandHelper
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.RemindHelper
import com.syvonix.finochatmessage.chat.tools.RoomMediaChooser
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager
import com.syvonix.finochatmessage.chat.tools.RoomTypingHelper
import com.syvonix.finochatmessage.chat.tools.StockHelper
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.chat.ui.call.view.VectorOngoingConferenceCallView
import com.syvonix.finochatmessage.chat.ui.portraitview.PortraitPagerView
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.utility.views.WatermarkView
import com.google.gson.JsonElement
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.db.MXLatestChatMessageCache
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.User
import sj.keyboard.widget.EmoticonsEditText

class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener, MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {

    private lateinit var mEditText: EmoticonsEditText
    private lateinit var mSession: MXSession
    private lateinit var mRoom: Room
    private lateinit var mKeyBoard: EmoticonsKeyBoard
    internal var mFragment: MessageListFragment? = null

    private lateinit var mUserId: String
    private lateinit var mRoomId: String
    private var mCallId: String? = null
    private var mEventId: String? = null
    internal var mRetailLevel: String? = null

    private var isResume = false
    private var isIgnoreTextUpdate = false
    private var isEntered = false
    private var isAddAutoFooter = false
    private var isMessageCarried = false

    private var mStockHelper: StockHelper? = null
    lateinit var mChannelHelper: ChannelHelper
    private var mCommandHelper: CommandHelper? = null
    private var mGlobalCommandHelper: GlobalCommandHelper? = null
    lateinit var mRemindHelper: RemindHelper

    private lateinit var mRoomMediaChooser: RoomMediaChooser
    private lateinit var mRoomMediasSender: RoomMediasSender
    private lateinit var mRoomTypingHelper: RoomTypingHelper
    private lateinit var mUrlHelper: UrlHelper


    private var mAssistAdapter: AssistAdapter? = null
    private lateinit var mAssistRecyclerView: RecyclerView
    private var mMenuItem: MenuItem? = null
    private var loadingViews: Array<ProgressBar>? = null
    private var mVectorOngoingConferenceCallView: VectorOngoingConferenceCallView? = null
    private var mLatestDisplayedEvent: Event? = null
    private lateinit var mLatestChatMessageCache: MXLatestChatMessageCache
    private var mPortraitPagerView: PortraitPagerView? = null
    lateinit var mPromptManager: RoomPromptManager

    private var mLockScrollBottom: Boolean
    private var mIsScrolledToBottom: Boolean? = null//触底
    private var mScrollToIndex: Int = 0
    private var mReadMarkerManager: ReadMarkerManager? = null
    private var mBadgeListener: IBadgeManager.OnBadgeCountUpdateListener? = null
    private var dividerRow: MessageRow? = null

    internal var lastSendMessageTime: Long = 0


    private var mIsDirect: Boolean = false

    /**
     * mLockScrollBottom has no initializer, so it must be assigned here. mScrollToIndex starts at
     * -1, below any valid row index.
     */
    init {
        mLockScrollBottom = true
        mScrollToIndex = -1
    }

    /**
     * The intent is read on first access instead of at construction, when it is not yet set.
     * LazyThreadSafetyMode.NONE computes the value without locking.
     */
    private val question by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_PENDING_MESSAGE)
    }

    private val isFormDispatch by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isFromDispatch", false)
    }

    private lateinit var mWatermark: WatermarkView


    /**
     * The observer captures this activity as soon as the activity is constructed.
     */
    private val mScreenShotObserver = object : ScreenShotContentObserver(this) {
        override fun onScreenShot(path: String, fileName: String) {
            // A notice is sent only for a secret room with snapshots enabled whose license also
            // allows the screen feature. In every other case the screenshot is ignored.
            if (mRoom.state.is_secret && mRoom.state.enable_snapshot) {
                if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isTakeScreen) {
                    // The member's display name comes first, followed directly by the localized
                    // notice text.
                    mFragment?.messageSendService?.sendRoomNotice("${mRoom.state.getMemberName(mUserId) + getString(R.string.screenshot_notice)}")
                }
            }
        }
    }

    /**
     * 群免打扰状态
     */
    enum class MuteStatus {
        DISABLE,    ///< 群免打扰禁用
        ENABLE,     ///< 群免打扰启用
        UNKNOWN     ///< 未知状态
    }


    private val mRoomEventListener = object : MXEventListener() {
        override fun onReadMarkerEvent(roomId: String) {
            mReadMarkerManager?.onReadMarkerChanged(roomId)
        }

        override fun onLiveEvent(event: Event?, state: RoomState?) {
            // A null event throws here. Event types not listed below are ignored.
            when (event!!.type) {
                Event.EVENT_TYPE_TYPING -> {
                    mRoomTypingHelper.onRoomTyping()
                }

                Event.EVENT_TYPE_STATE_ROOM_MEMBER -> {
                    setTitle()
                    checkRoomMemberEvent(event)
                }
                Event.EVENT_TYPE_STATE_ROOM_NAME -> {
                    setTitle()
                }
                Event.EVENT_TYPE_STATE_ROOM_TOPIC -> {
                    setWatermark(mRoom.state.topic)
                }
                Event.EVENT_TYPE_STATE_ROOM_ALIASES -> {
                    setTitle()
                }
                // Both power-level changes and "m.room.archive" events re-evaluate who may post
                // via banTalk().
                Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS, "m.room.archive" -> {
                    // The user with the highest power level before and after the change
                    val oldAdminUserId: String? = event.prevContentAsJsonObject?.getAsJsonObject("users")?.entrySet()?.maxBy { jsonElementEntry: MutableMap.MutableEntry<String, JsonElement> -> jsonElementEntry?.value?.asInt ?: -1 }?.key
                    val newAdminUserId: String? = event.contentAsJsonObject?.getAsJsonObject("users")?.entrySet()?.maxBy { jsonElementEntry: MutableMap.MutableEntry<String, JsonElement> -> jsonElementEntry?.value?.asInt ?: -1 }?.key
                    // Rows are removed only when this user held the top level before the change
                    // and lost it after. If the previous content has no "users" object, the old
                    // value is null and nothing is removed.
                    if (oldAdminUserId == mUserId && newAdminUserId != mUserId) {
                        mFragment?.messageAdapter?.removeUnSupportRow()
                    }
                    banTalk()
                }
            }
        }

        // Leaving the room closes this screen.
        override fun onLeaveRoom(roomId: String?) {
            finish()
        }


        override fun onRoomFlush(roomId: String?) {
            setTitle()
        }

        override fun onRoomKick(roomId: String?) {
            setTitle()
            banTalk()
            // After a kick the menu item is hidden; rejoining makes it visible again.
            mMenuItem?.isVisible = false
        }

        override fun onJoinRoom(roomId: String?) {
            setTitle()
            banTalk()
            mMenuItem?.isVisible = true
        }

        override fun onPresenceUpdate(event: Event?, user: User?) {
            // If no single member is set and the user has no id, both sides are null and match, so
            // the online UI is updated with a null presence.
            if (user?.user_id == singleMember?.userId) {
                updateSingleChatOnlineUI(user?.presence)
            }
        }
    }

    private var singleMember: RoomMember? = null


    override fun onError(error: String?) {

    }

    override fun onStarted(numItems: Int) {
        // Handler() binds to the looper of the calling thread. The list is hidden 100 ms later
        // rather than at once.
        Handler().postDelayed({
            mAssistRecyclerView.visibility = View.GONE
        }, 100)
    }

    override fun onRemoveTopView() {

    }

    override fun onRemoveBottomView() {

    }

    override fun onLoadEnd() {
        mAssistRecyclerView.visibility = View.GONE
    }


    companion object {
        const val LOG_TAG = "RoomActivity"
        const val EXTRA_ROOM_ID = "roomId"
        const val EXTRA_PENDING_MESSAGE = "pendingMessage"
        const val EXTRA_START_CALL_ID = "callId"
        const val REQUEST_CODE_FILES = 1
        const val REQUEST_CODE_CAMERA = 2
        const val REQUEST_CODE_ALBUM = 3
        const val REQUEST_CODE_SELECT_LOCATION = 5
        const val REQUEST_CODE_PREVIEW_IMAGE = 7
        const val REQUEST_CODE_CHOOSE_VOICE_CALL = 8
        const val REQUEST_CODE_CHOOSE_VIDEO_CALL = 9
        const val REQUEST_CODE_CHOOSE_TRANS_ORDER = 10
        const val REQUEST_CODE_INVESTMENT_COLLECTION = 11
        const val REQUEST_CODE_PRODUCTS = 12
        const val REQUEST_CODE_CREATE_CHANNEL = 13
        const val REQUEST_CODE_SEND_BUSINESS_CARD = 14
        const val REQUEST_CODE_EDIT_REPLY = 15
        private const val FIRST_VISIBLE_ROW = "FIRST_VISIBLE_ROW"
        private const val TAG_MESSAGES_LIST_FRAGMENT = "TAG_MESSAGES_LIST_FRAGMENT"
        const val REQUEST_CODE_CHOOSE_REMIND = 6

    }


}
