package com.syvonix.finochatmessage.chat.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.ViewedRoomTracker
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.IBadgeManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager
import com.syvonix.finochatmessage.chat.tools.RoomTypingHelper
import com.syvonix.finochatmessage.chat.ui.call.view.VectorOngoingConferenceCallView
import com.syvonix.finochatmessage.detail.view.RoomDetailActivity
import com.syvonix.finochatmessage.detail.view.RoomDetailPrivateActivity
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.google.gson.JsonElement
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

/**
 * Chat room screen. It receives scroll, sync and load callbacks from MessageListFragment and
 * implements RoomEditor.
 */
class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener,
    MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener,
    RoomEditor {

    var mFragment: MessageListFragment? = null

    lateinit var mRoom: Room
    lateinit var mSession: MXSession
    lateinit var mPromptManager: RoomPromptManager
    var mIsDirect = false

    lateinit var mKeyBoard: EmoticonsKeyBoard

    lateinit var mRoomId: String

    private var mMenuItem: MenuItem? = null
    private var mBadgeListener: IBadgeManager.OnBadgeCountUpdateListener? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        mMenuItem = menu.findItem(R.id.room_setting)
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // Retail Swan builds hide room settings outright and skip the config and room-type checks
        // below.
        if (licenseService.feature.isSwan()
            && ServiceFactory.getInstance().options.appType == AppType.RETAIL.value
        ) {
            mMenuItem?.isVisible = false
            return super.onCreateOptionsMenu(menu)
        }
        // Settings are also hidden when the app config disables them or the room is a bot
        // customer-service room. In Swan builds, FinoTeam rooms are hidden too.
        if (!ServiceFactory.getInstance().options.appConfig.chat.roomSetting
            || mRoom.roomTopicProperty.isBotCustomService()
        ) {
            mMenuItem?.isVisible = false
        } else {
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan() && mRoom.roomTopicProperty.isFinoTeam()) {
                mMenuItem?.isVisible = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A leave-room event is sent only if the room was entered.
        if (isEntered) {
            mFragment?.messageSendService?.sendLeaveRoom()
        }
        mFragment?.messageSendService?.notifyTypingEvents(false)
        // mRoom is lateinit, so this guard covers the screen being destroyed before the room was
        // set.
        if (::mRoom.isInitialized) {
            mRoom.removeEventListener(mRoomEventListener)
        }

        mVectorOngoingConferenceCallView?.setCallClickListener(null)

        mBadgeListener?.run {
            FinoChatClient.getInstance().badgeManager
                .removeBadgeCountUpdateListener(this)
        }

    }

    /**
     * Proceeds only for Swan retail builds, for events sent by the current user, and for plain
     * message or chatwith events.
     */
    override fun onEventSend(event: Event) {
        if (!FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()) {
            return
        }
        if (ServiceFactory.getInstance().options.appType != AppType.RETAIL.value) {
            return
        }
        // The `!!` throws if there is no current session at this point.
        if (event.userId != ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId) {
            return
        }
        if (event.type != Event.EVENT_TYPE_MESSAGE && event.type != "m.room.ext.chatwith") {
            return
        }
        val orderId =
            ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.getSwanContent(
                "orderId")
        val staffId = mRoom.roomTopicProperty.custService?.staffId
    }

    override fun onInitialMessagesLoaded() {
        mReadMarkerManager?.onInitialMessagesLoaded()
        mLockScrollBottom = mFragment?.eventTimeLine?.isLiveTimeline == true
        onLatestEventDisplay(mFragment?.eventTimeLine?.isLiveTimeline == true)
        // Reads up to 30 earlier stored messages, starting from the room state token.
        val chunk = mSession.dataHandler
            .store.getEarlierMessages(mRoomId, mRoom.state.token, 30)
            ?.chunk
        // Show the most recent convo message marked as "fixed"
        val fixedMessage = chunk
            ?.map {
                JsonUtils.toMessage(it.content)
            }
            ?.findLast {
                it is ConvoMessage && it.layout?.display?.type == "fixed"
            } as? ConvoMessage
        // If the chunk is null or no convo message is marked "fixed", nothing is pinned.
        fixedMessage?.let {
            notifyFixed(it, false)
        }

        // A question passed to the screen is sent once the messages are loaded. A dispatch form
        // sends it as plain text flagged isFromDispatch. Otherwise the question is parsed as a
        // JSON message.
        val qMessage = when {
            getQuestion() != null -> {
                if (isFormDispatch()) {
                    Message().apply {
                        body = getQuestion()
                        msgtype = Message.MSGTYPE_TEXT
                        extra = mapOf("isFromDispatch" to true)
                    }
                } else {
                    JsonUtils.toMessage(gson.fromJson(getQuestion(), JsonElement::class.java))
                }
            }
            else -> null
        }

        qMessage?.let {
            // Records whether a carried question was sent.
            isMessageCarried = true
            mFragment?.messageSendService?.send(it)
        } ?: run {
            isMessageCarried = false
        }

        // The divider goes just before the row of mEventId. It is cleared only once it has been
        // inserted, so it can be retried on a later load if that row is not present yet.
        if (mEventId != null && dividerRow != null) {
            val index = mFragment?.messageAdapter?.getAllRows()?.indexOfFirst {
                it.event.eventId == mEventId
            }
            if (index != null && index >= 0) {
                mFragment?.messageAdapter?.insert(index, dividerRow!!)
                dividerRow = null
            }
        }

        addAutoFooter()
    }

    /**
     * Null means the scroll state is not known yet, so the first call always applies.
     */
    private var mIsScrolledToBottom: Boolean? = null
    private var mLatestDisplayedEvent: Event? = null

    override fun onLatestEventDisplay(isLatest: Boolean) {
        // Only a change in the at-bottom state is acted on.
        if (mIsScrolledToBottom == null || isLatest != mIsScrolledToBottom) {
            if (isLatest) {
                // The last row's event, or null when the adapter is empty.
                val latestDisplay =
                    if (mFragment?.messageAdapter?.getItemCount() ?: 0 > 0) mFragment?.getEvent(
                        (mFragment?.messageAdapter?.getItemCount() ?: 0) - 1
                    ) else null
                mLatestDisplayedEvent = latestDisplay
                mRoom.sendReadReceipt()
                // The new-message bar is hidden only while it is tagged "new".
                if (findViewById<LinearLayout>(R.id.new_message).tag == "new") {
                    findViewById<LinearLayout>(R.id.new_message).visibility = View.GONE
                }
            }
            mIsScrolledToBottom = isLatest
        }
    }

    override fun onLayoutChanged() {
        resetToLiveRoom()
    }

    override fun onListTouch(event: MotionEvent) {
        mKeyBoard.reset()
        mPromptManager.hideAllPrompt()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val roomId = intent.getStringExtra("roomId")
        // The screen is recreated for a different room or for a jump to a specific event. The same
        // room without an eventId keeps the current screen.
        if (roomId != mRoomId
            || intent.getStringExtra("eventId") != null
        ) {
            recreate()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.room_setting -> {
                if (mIsDirect) {
                    RoomDetailPrivateActivity.start(this, mRoomId)
                } else {
                    RoomDetailActivity.start(this, mRoomId)
                }
                StatisticsManager.onEvent(
                    "click",
                    "msg_list_chatdetail",
                    "id" to mRoomId
                )
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        ViewedRoomTracker.getInstance().viewedRoomId = null
        ViewedRoomTracker.getInstance().matrixId = null
        mRoomTypingHelper.cancelTypingNotification()
        mVectorOngoingConferenceCallView?.onActivityPause();
        // mScreenShotObserver is lateinit and is unregistered only while the take-screen feature
        // is on.
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isTakeScreen()) {
            contentResolver.unregisterContentObserver(mScreenShotObserver)
        }
        sj.keyboard.utils.EmoticonsKeyboardUtils.closeSoftKeyboard(this)
        isResume = false
        // The orientation reset is skipped on API 26 only.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private lateinit var mScreenShotObserver: ContentObserver

    private var dividerRow: MessageRow? = null

    private var isEntered = false

    private var mEventId: String? = null
    private var mLockScrollBottom = true

    private lateinit var mRoomEventListener: MXEventListener

    private lateinit var mRoomTypingHelper: RoomTypingHelper

    private var mReadMarkerManager: ReadMarkerManager? = null

    private var isMessageCarried = false

    private var mVectorOngoingConferenceCallView: VectorOngoingConferenceCallView? = null

    private var isResume: Boolean = false
}
