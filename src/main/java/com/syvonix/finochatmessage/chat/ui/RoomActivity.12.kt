package com.syvonix.finochatmessage.chat.ui

import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.ViewedRoomTracker
import com.syvonix.finochat.repository.matrix.getContext
import com.syvonix.finochat.repository.matrix.getRoomType
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.services.EventStreamService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.chat.ui.call.view.VectorOngoingConferenceCallView
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.db.MXLatestChatMessageCache
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import sj.keyboard.widget.EmoticonsEditText
import com.syvonix.finochat.sdkcommon.R as SdkR

class RoomActivity : BaseActivity(),
        MessageListFragment.IOnScrollListener,
        MessageListFragment.IEventSyncListener,
        MessageListFragment.ILoadListener,
        RoomEditor {

    lateinit var mUserId: String
    lateinit var mRoomId: String
    lateinit var mSession: MXSession
    lateinit var mRoom: Room
    lateinit var mEditText: EmoticonsEditText
    private lateinit var mRoomMediasSender: RoomMediasSender
    private lateinit var mLatestChatMessageCache: MXLatestChatMessageCache
    private var mLatestDisplayedEvent: Event? = null
    private var mLockScrollBottom = true
    private var mScrollToIndex = -1
    private var isResume = false
    private var isIgnoreTextUpdate = false
    private lateinit var loadingViews: Array<ProgressBar>
    var mFragment: MessageListFragment? = null
    lateinit var mKeyBoard: EmoticonsKeyBoard
    private var mVectorOngoingConferenceCallView: VectorOngoingConferenceCallView? = null

    // Watches the media store for screenshots taken after the registration time
    private val mScreenShotObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        var registerTime = 0L
    }
    lateinit var mUrlHelper: UrlHelper

    private var isEntered = false

    private var mReadMarkerManager: ReadMarkerManager? = null

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mRoomMediasSender.onRestoreInstanceState(savedInstanceState)
        // A saved scroll position is reused only when the state belongs to this same room, so a
        // position from another room is never applied.
        if (mRoomId == savedInstanceState.getString("roomId")) {
            mScrollToIndex = savedInstanceState.getInt("FIRST_VISIBLE_ROW", -1)
        }
    }

    override fun onResume() {
        Log.d("mukui888", "onResume()")
        super.onResume()

        isResume = true

        ViewedRoomTracker.getInstance().setMatrixId(mUserId)
        ViewedRoomTracker.getInstance().setViewedRoomId(mRoomId)

        // Membership is checked only once the room is ready. Returning early skips the rest of the
        // resume work after finish().
        if (mRoom.isReady()) {
            if (mRoom.getMember(mUserId) == null) {
                finish()
                return
            } else {
                val dataHandler = mSession.getDataHandler()

                if (!dataHandler.doesRoomExist(mRoomId)) {
                    finish()
                    return
                }
            }
        }
        // The cached draft replaces the field text only when they differ.
        val oldStr = mLatestChatMessageCache.getLatestText(this, mRoomId)
        val newStr = mEditText.text.toString()
        if (oldStr != newStr) {
            // Both ignore flags stay raised while the text is rewritten, so the restore is not
            // handled as user input. They are cleared afterwards.
            isIgnoreTextUpdate = true
            mUrlHelper.setIgnoreTextUpdate(true)
            mEditText.setText("")
            mEditText.append(oldStr)
            isIgnoreTextUpdate = false
            mUrlHelper.setIgnoreTextUpdate(false)
        }
        // Reset the notification counter
        EventStreamService.cancelNotificationsForRoomId(mUserId, mRoomId)

        sendReadReceipt()
        setTitle()
        mFragment!!.refresh()

        // Only positive indexes are used, so both 0 and -1 are skipped. The index is reset to -1
        // so the scroll happens on one resume only.
        if (mScrollToIndex > 0) {
            mFragment!!.scrollToIndexWhenLoaded(mScrollToIndex)
            mScrollToIndex = -1
        }

        // A room that is leaving or no longer known closes the activity.
        if (!mRoom.isLeaving()) {
            val dataHandler = mSession.getDataHandler()

            if (!dataHandler.doesRoomExist(mRoomId)) {
                finish()
            }
        } else {
            finish()
        }
        mReadMarkerManager?.onResume()


        val feature = FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature()
        if (feature.isTakeScreen()) {
            // The time is set before registering, so only images added after this resume count.
            mScreenShotObserver.registerTime = System.currentTimeMillis()
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mScreenShotObserver)
        }

        // The enter-room message and typing notice go out once per activity instance, not on every
        // resume.
        if (!isEntered) {
            mFragment?.getMessageSendService()?.sendEnterRoom()
            mFragment?.getMessageSendService()?.notifyTypingEvents(true)
            isEntered = true
            StatisticsManager.onEvent("done", "msg_list_enterroom", "id" to mRoomId)
        }

        mVectorOngoingConferenceCallView?.onActivityResume()

        // API 26 (Android 8.0) is left out; on every other level the screen is locked to portrait.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        mRoomMediasSender.onSaveInstanceState(savedInstanceState)
        // This pairs with the room id below, which onRestoreInstanceState checks before reusing
        // the row.
        savedInstanceState.putInt("FIRST_VISIBLE_ROW", mFragment!!.getMessageListLayoutManager().findFirstVisibleItemPosition())
        savedInstanceState.putString("roomId", mRoomId)
    }

    override fun onScroll(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // This is the exclusive end of the visible range. For example, first 10 with 5 visible
        // gives 15, so the last shown event is at index 14.
        val lastVisibleItemIndex = firstVisibleItem + visibleItemCount
        val event = mFragment!!.getEvent(lastVisibleItemIndex - 1)
        // The bottom of the list is on screen, so the last shown event is recorded before a read
        // receipt is sent.
        if (lastVisibleItemIndex == totalItemCount) {
            mLatestDisplayedEvent = event
            sendReadReceipt()
            val eventTimeLine = mFragment?.getEventTimeLine()
            // This is true only when a timeline exists and it is not the live one. Once it has
            // paged forward to the server's end, the room switches back to live.
            val isLive = eventTimeLine != null && !eventTimeLine.isLiveTimeline()
            if (isLive && eventTimeLine!!.hasReachedHomeServerForwardsPaginationEnd()) {
                resetToLiveRoom()
            }
        }

        // Auto-scroll stays locked to the bottom while the last visible row is within the final
        // two. For example, with 20 items, 18 > 17 gives true.
        mLockScrollBottom = lastVisibleItemIndex > (totalItemCount - 3)
    }

    override fun onStop() {
        super.onStop()
        mKeyBoard.onStop()

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (getRoomType(mRoom) == getContext().getString(SdkR.string.fc_chat)) {
            val authIcon = findViewById<TextView>(com.syvonix.finochatmessage.R.id.user_verified)
            authIcon.visibility = if (mRoom.getUserAuthenticated()) View.VISIBLE else View.GONE
        }

    }

    override fun refreshLoadStatus(pos: Int, visible: Boolean) {
        // pos must be a valid index into loadingViews.
        loadingViews[pos].visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun sendInviteLoginMessage() {
        val callbackParams = ServiceFactory.getInstance().getOptions().swan.inviteCallback.params()
        val description = mUrlHelper.getDescription()
        mFragment!!.getMessageSendService().sendUrlActionMessage("登录邀请",
                "欢迎登录资金账户",
                description,
                "登录邀请",
                callbackParams?.loginUrl ?: "",
                "${ServiceFactory.getInstance().getOptions().getApiURLTrimmed()}/statics/images/turkey_bubble_ico_login.png",
                "", UrlInfo.ACTION_SWAN_NATIVE_LOGIN)
    }

    fun sendInviteOpenAccount() {
        val callbackParams = ServiceFactory.getInstance().getOptions().swan.inviteCallback.params()
        // A missing callback URL is sent as an empty string.
        val accountUrl = callbackParams?.openAccountUrl ?: ""
        val description = mUrlHelper.getDescription()
        mFragment!!.getMessageSendService().sendUrlActionMessage("开户邀请",
                "开户邀请",
                description,
                "开户邀请",
                accountUrl,
                "${ServiceFactory.getInstance().getOptions().getApiURLTrimmed()}/statics/images/turkey_bubble_ico_account.png",
                "", "swan.native.open_account")
    }

}
