/*
 * Runs one chat room screen. It resolves the session and room from the launching intent, then
 * builds the toolbar, watermark, emoticon keyboard with its input helpers, assist bar, message
 * list fragment, media sender and read marker, and keeps them in step with room events through an
 * MXEventListener. The MessageListFragment owns the message list and the messageSendService that
 * the input, pickers and convo actions send through. The fragment's scroll, load and sync
 * callbacks drive the latest displayed event, read receipts, the unread banner and the
 * auto-confirmation footer. onCreate runs the init steps in a fixed order because later steps read
 * fields that earlier ones set, and it skips all of them when initSession fails. Several flows
 * also keep per-room state in shared preferences, such as the input draft, statement send time and
 * confirmation time.
 */
package com.syvonix.finochatmessage.chat.ui

import android.os.Handler
import android.view.MenuItem
import android.view.View
import com.syvonix.finochat.widget.FuncType
import sj.keyboard.widget.FuncLayout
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
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.forward.ForwardCombine
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.matrix.isAdmin
import com.syvonix.finochat.repository.matrix.isBanTalk
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.hideSoftInput
import java.util.ArrayList
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.util.JsonUtils
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.model.contact.profile.QQRemark
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.chat.convoui.ConvActionHandler
import com.syvonix.finochatmessage.model.convo.assist.AssistItem
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.repository.matrix.anotherMember
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.utils.initEmotionKeyboard
import com.syvonix.finochatmessage.chat.tools.KnowledgeHelper
import com.syvonix.finochatmessage.chat.tools.createFuncView
import com.syvonix.finochatmessage.keyboard.searcher.SearcherCallback
import com.syvonix.finochatmessage.model.knowledge.Answer
import com.syvonix.finochatmessage.rest.getBotApi
import com.syvonix.utility.utils.showSoftInput
import com.jakewharton.rxbinding2.widget.RxTextView
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.syvonix.finochat.repository.crypto.CloudSecretManager
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.message.MessageLimitManager
import com.syvonix.finochatmessage.chat.listener.ShowInvitePopWindowEvent
import com.syvonix.finochatmessage.chat.tools.AudioRecorderHelper
import com.syvonix.finochatmessage.chat.tools.InviteBottomPopWindow
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.rest.model.message.Message
import android.Manifest
import android.location.LocationManager
import android.text.TextUtils
import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.graphics.tint
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.repository.eventbus.WaterMarkEvent
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.WatermarkUtil
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.setCompoundDrawablesWithIntrinsicBounds
import com.syvonix.utility.utils.setTitleEllipsize
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import java.util.Collections
import android.content.Intent
import android.net.Uri
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.model.account.Payload
import com.syvonix.finochat.model.cgws.PortfolioData
import com.syvonix.finochat.repository.image.matisse.obtainMatissePreviewResult
import com.syvonix.finochatmessage.chat.tools.mediaUri
import com.google.gson.JsonObject
import com.zhihu.matisse.Matisse
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.gallarel.androidsdk.rest.model.message.BusinessCardInfo
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage
import org.gallarel.androidsdk.rest.model.message.ProductInfo
import org.gallarel.androidsdk.rest.model.message.Signal
import com.syvonix.finochat.components.utils.hasMarkdownNode
import com.syvonix.finochat.components.utils.markwon
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.matrix.roomType
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.repository.stock.StockManager
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.utils.MD5Utils
import com.syvonix.finochatmessage.model.convo.linear.ConvLinearLayout
import com.syvonix.finochatmessage.model.convo.linear.LinearLayoutParams
import com.syvonix.finochatmessage.model.convo.models.LayoutDisplay
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.google.gson.JsonParser
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import android.graphics.Color
import android.provider.MediaStore
import android.widget.EditText
import com.syvonix.finochat.components.view.setCornerRadius
import com.syvonix.finochat.model.account.AuthenticationUserInfo
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.utils.getOrganizationName
import com.syvonix.utility.utils.selectabletexthelper.TextLayoutUtil
import android.app.ActivityManager
import android.os.Build
import android.view.ViewGroup
import android.widget.ScrollView
import com.syvonix.finochat.components.view.enlargeTouchArea
import com.syvonix.finochat.finsdkcore.model.FinoFeature
import com.syvonix.finochat.utils.SensitiveWordUtils
import com.syvonix.finochatmessage.chat.convoui.ConvLayoutInflater
import com.syvonix.finochatmessage.chat.convoui.ConvNotice
import com.syvonix.finochatmessage.model.convo.models.ConvSimpleLayout
import com.syvonix.finochatmessage.model.convo.models.SimpleLayoutParams
import emoticon.keyboard.utils.EmoticonUtils
import org.jetbrains.anko.dip
import android.content.pm.ActivityInfo
import android.database.ContentObserver
import android.view.Menu
import android.view.MotionEvent
import com.syvonix.finochat.repository.matrix.ViewedRoomTracker
import com.syvonix.finochatmessage.detail.view.RoomDetailActivity
import com.syvonix.finochatmessage.detail.view.RoomDetailPrivateActivity
import android.os.Looper
import com.syvonix.finochat.services.EventStreamService
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import com.syvonix.finochat.sdkcommon.R as SdkR
import com.syvonix.finochat.repository.account.RetailAccountHelper
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochatmessage.chat.tools.ComplianceHelper

/**
 * Acts as the fragment's scroll, event-sync and load listener and as the RoomEditor whose editText
 * is the keyboard's input field; most fields are lateinit, so any member that reads them must run
 * after the init step that assigns them in onCreate.
 */
class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener, MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {

    /**
     * The keyboard's own input field, assigned in initKeyBoard; the text-change stream, prompt
     * helpers and all send methods read the message text from here.
     */
    internal lateinit var mEditText: EmoticonsEditText
    /**
     * Assigned only in initSession; when that returns false onCreate finishes without assigning
     * the other lateinit fields either.
     */
    internal lateinit var mSession: MXSession
    /**
     * onDestroy checks isInitialized before touching this, because a failed initSession leaves it
     * unset.
     */
    internal lateinit var mRoom: Room
    internal lateinit var mKeyBoard: EmoticonsKeyBoard
    /**
     * This reference is replaced whenever the list is reopened around another event (the unread
     * banner click and resetToLiveRoom), so callers read it through the field each time instead of
     * keeping a copy.
     */
    internal var mFragment: MessageListFragment? = null

    internal lateinit var mUserId: String
    internal lateinit var mRoomId: String
    private var mCallId: String? = null
    /**
     * Event the list opens at, from the intent; resetToLiveRoom clears it, and
     * onInitialMessagesLoaded uses it to place a pending divider row.
     */
    private var mEventId: String? = null
    internal var mRetailLevel: String? = null

    /**
     * True between onResume and onPause; showMessageRow only auto-jumps to the bottom for other
     * people's messages while this is set.
     */
    private var isResume = false
    /**
     * Raised while onResume rewrites the input from the draft cache, so the text-change stream
     * neither writes the draft back nor sends typing notifications.
     */
    internal var isIgnoreTextUpdate = false
    /**
     * Ensures sendEnterRoom runs once per activity instance, and lets onDestroy send the leave
     * signal only when an enter was sent.
     */
    private var isEntered = false
    /**
     * Once set, addAutoFooter never adds the confirmation footer row again for this activity
     * instance.
     */
    private var isAddAutoFooter = false
    private var isMessageCarried = false

    private var mStockHelper: StockHelper? = null
    lateinit var mChannelHelper: ChannelHelper
    private var mCommandHelper: CommandHelper? = null
    internal var mGlobalCommandHelper: GlobalCommandHelper? = null
    lateinit var mRemindHelper: RemindHelper

    internal lateinit var mRoomMediaChooser: RoomMediaChooser
    private lateinit var mRoomMediasSender: RoomMediasSender
    private lateinit var mRoomTypingHelper: RoomTypingHelper
    internal lateinit var mUrlHelper: UrlHelper


    private var mAssistAdapter: AssistAdapter? = null
    private lateinit var mAssistRecyclerView: RecyclerView
    private var mMenuItem: MenuItem? = null
    private var loadingViews: Array<ProgressBar>? = null
    private var mVectorOngoingConferenceCallView: VectorOngoingConferenceCallView? = null
    private var mLatestDisplayedEvent: Event? = null
    private lateinit var mLatestChatMessageCache: MXLatestChatMessageCache
    private var mPortraitPagerView: PortraitPagerView? = null
    lateinit var mPromptManager: RoomPromptManager

    /**
     * True while at most two rows lie below the visible area (set in onScroll); starts true so new
     * messages keep the list at the bottom until the user scrolls up.
     */
    private var mLockScrollBottom: Boolean
    private var mIsScrolledToBottom: Boolean? = null//触底
    /**
     * -1 means no pending restore; onRestoreInstanceState sets it and onResume consumes it once,
     * only for values above 0.
     */
    private var mScrollToIndex: Int = 0
    private var mReadMarkerManager: ReadMarkerManager? = null
    private var mBadgeListener: IBadgeManager.OnBadgeCountUpdateListener? = null
    /**
     * Divider row waiting for a freshly created fragment to load; onInitialMessagesLoaded inserts
     * it before the row of mEventId and then clears it.
     */
    private var dividerRow: MessageRow? = null

    /**
     * Typing notifications are sent only while this is positive and at most 10000 ms old, so
     * typing is reported only shortly after a send.
     */
    internal var lastSendMessageTime: Long = 0


    internal var mIsDirect: Boolean = false

    /**
     * Sets the starting scroll state: locked to the bottom, with no saved row position to restore.
     */
    init {
        mLockScrollBottom = true
        mScrollToIndex = -1
    }

    /**
     * Text of a message to send once the initial messages have loaded; read lazily so the intent
     * is read on first use, from the main thread only.
     */
    private val question by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_PENDING_MESSAGE)
    }

    /**
     * Decides in onInitialMessagesLoaded whether the pending text is sent as plain text with an
     * isFromDispatch extra or parsed as message JSON.
     */
    private val isFormDispatch by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isFromDispatch", false)
    }

    private lateinit var mWatermark: WatermarkView


    /**
     * Registered in onResume and unregistered in onPause, only when the license enables screen
     * capture handling; a room notice naming the current member is posted only in secret rooms
     * that have enable_snapshot set.
     */
    private val mScreenShotObserver = object : ScreenShotContentObserver(this@RoomActivity) {
        override fun onScreenShot(path: String, fileName: String) {
            if (mRoom.state.is_secret && mRoom.state.enable_snapshot) {
                if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isTakeScreen) {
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


    /**
     * Added to the room in onCreate after all init steps and removed in onDestroy; it turns room
     * events into title, watermark, ban and menu updates.
     */
    private val mRoomEventListener = object : MXEventListener() {
        override fun onReadMarkerEvent(roomId: String) {
            mReadMarkerManager?.onReadMarkerChanged(roomId)
        }

        override fun onLiveEvent(event: Event?, state: RoomState?) {
            // The event is unwrapped with !!, so a null event throws here; unlisted event types
            // are ignored.
            when (event!!.type) {
                Event.EVENT_TYPE_TYPING -> {
                    mRoomTypingHelper.onRoomTyping()
                }

                Event.EVENT_TYPE_STATE_ROOM_MEMBER -> {
                    setTitle()
                    // Also re-checks the member change so that removing the current user from the
                    // room locks the input.
                    checkRoomMemberEvent(event)
                }
                Event.EVENT_TYPE_STATE_ROOM_NAME -> {
                    setTitle()
                }
                Event.EVENT_TYPE_STATE_ROOM_TOPIC -> {
                    // The topic may carry a JSON watermark flag; setWatermark ignores topics that
                    // are not such JSON.
                    setWatermark(mRoom.state.topic)
                }
                Event.EVENT_TYPE_STATE_ROOM_ALIASES -> {
                    setTitle()
                }
                // Power-level changes and archiving both change who may type, so the ban state is
                // recomputed after the admin check.
                Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS, "m.room.archive" -> {
                    // The user with the highest power level before and after the change
                    val oldAdminUserId: String? = event.prevContentAsJsonObject?.getAsJsonObject("users")?.entrySet()?.maxBy { jsonElementEntry: MutableMap.MutableEntry<String, JsonElement> -> jsonElementEntry?.value?.asInt ?: -1 }?.key
                    val newAdminUserId: String? = event.contentAsJsonObject?.getAsJsonObject("users")?.entrySet()?.maxBy { jsonElementEntry: MutableMap.MutableEntry<String, JsonElement> -> jsonElementEntry?.value?.asInt ?: -1 }?.key
                    if (oldAdminUserId == mUserId && newAdminUserId != mUserId) {
                        mFragment?.messageAdapter?.removeUnSupportRow()
                    }
                    banTalk()
                }
            }
        }

        override fun onLeaveRoom(roomId: String?) {
            // The screen closes as soon as the room is left.
            finish()
        }


        override fun onRoomFlush(roomId: String?) {
            setTitle()
        }

        // After a kick the settings menu item is hidden; onJoinRoom shows it again.
        override fun onRoomKick(roomId: String?) {
            setTitle()
            banTalk()
            mMenuItem?.isVisible = false
        }

        override fun onJoinRoom(roomId: String?) {
            setTitle()
            banTalk()
            mMenuItem?.isVisible = true
        }

        // singleMember is only set for single chats, so presence updates only refresh the online
        // label there.
        override fun onPresenceUpdate(event: Event?, user: User?) {
            if (user?.user_id == singleMember?.userId) {
                updateSingleChatOnlineUI(user?.presence)
            }
        }
    }

    private var singleMember: RoomMember? = null

    private var mLocationClient: AMapLocationClient? = null


    fun onError(error: String?) {

    }

    /**
     * Hides the assist bar 100 ms after a load starts rather than at once.
     */
    fun onStarted(numItems: Int) {
        Handler().postDelayed({
            mAssistRecyclerView.visibility = View.GONE
        }, 100)
    }

    fun onRemoveTopView() {

    }

    fun onRemoveBottomView() {

    }

    fun onLoadEnd() {
        // Hides the assist bar once loading ends.
        mAssistRecyclerView.visibility = View.GONE
    }


    /**
     * The request codes come back in onActivityResult and select the branch in sendNonTextMessage.
     */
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

        /**
         * Builds the launch intent with the same extra keys that initSession and onResume read
         * back.
         */
        @JvmStatic
        fun newIntent(
                context: Context,
                roomId: String,
                callId: String? = null,
                eventId: String? = null,
                clearTop: Boolean = true
        ): Intent {
            return Intent(context, RoomActivity::class.java)
                    .putExtra("roomId", roomId)
                    .putExtra("callId", callId)
                    .putExtra("eventId", eventId)
                    .apply {
                        // With clearTop, activities above an existing RoomActivity in the task are
                        // finished when this intent is delivered.
                        if (clearTop) {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                    }

        }

        @JvmStatic
        @JvmOverloads
        fun start(
                context: Context,
                roomId: String,
                eventId: String? = null,
                clearTop: Boolean = true
        ) {
            // Never passes a callId; only the room, event and clearTop settings are forwarded.
            context.startActivity(newIntent(context, roomId, eventId = eventId, clearTop = clearTop))
        }
    }


    /**
     * Locks or unlocks the input for a joined member: muted non-admins and archived rooms get the
     * cover text and an unfocusable, emptied input; other members get the cover hidden and focus
     * allowed again.
     */
    private fun banTalk() {
        val member = mRoom.getMember(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
        // Members who have not joined are left unchanged here; checkRoomMemberEvent handles a
        // removed user.
        if (member?.membership != RoomMember.MEMBERSHIP_JOIN) {
            return
        }
        val banned = isBanTalk(mRoom) && !isAdmin(mRoom)
        val archived = mRoom.state.archive
        val isBanTalk = banned || archived
        // Muting is checked before archiving, so a muted non-admin in an archived room sees the
        // mute text.
        val text = when {
            banned -> getString(R.string.in_silence)
            archived -> "\u8be5\u9891\u9053\u5df2\u5f52\u6863"
            else -> ""
        }

        findViewById<TextView>(R.id.tv_cover).visibility = if (isBanTalk) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_cover).text = text
        mKeyBoard.editText.isFocusable = !isBanTalk
        // Clearing focus and hiding the soft keyboard stops a half-typed draft from being sent
        // into a room that forbids sending.
        if (isBanTalk) {
            mKeyBoard.forceShowInput()
            mKeyBoard.reset()
            mKeyBoard.editText.setText(null)
            mKeyBoard.editText.clearFocus()
            hideSoftInput(this@RoomActivity)
        }
    }

    private fun canDispatch(): Boolean {
        val botId = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getSwanContent("from")
        return mRoom.roomTopicProperty.custService?.type == "dispatch" && botId == "dispatch-bot"
                || mRoom.roomTopicProperty.isBotCustomService() && botId == "customer-bot"
    }

    private fun changeAudioPlayingTipVisibility(isShow: Boolean, isUserCS: Boolean) {
        // isUserCS is the handset mode: only then does the tip show, with the handset or speaker text.
        val setGone = HideAudioPlayingTipAction(this)
        val setVisible = ShowAudioPlayingTipAction(this, isUserCS, setGone)
        when {
            isShow -> setVisible()
            else -> setGone()
        }
    }

    /**
     * Locks the input only when the current user moved from joined to left because someone else
     * changed their membership; a user who left on their own (sender equals state key) or any
     * other transition is ignored.
     */
    private fun checkRoomMemberEvent(event: Event) {
        if (event.roomId != mRoom.roomId) {
            return
        }
        if (event.type != "m.room.member") {
            return
        }
        // Both the previous and new membership must be present; a missing one ends the check.
        val roleId = event.prevContent?.membership ?: return
        val roleName = JsonUtils.toEventContent(event.contentAsJsonObject)?.membership ?: return
        if (roleName != RoomMember.MEMBERSHIP_LEAVE) {
            return
        }
        if (event.sender == event.stateKey) {
            return
        }
        if (roleId != RoomMember.MEMBERSHIP_JOIN) {
            return
        }
        if (event.stateKey == ServiceFactory.getInstance().sessionManager.currentSession?.myUserId) {
            // Uses the same cover and input reset as banTalk, but with its own fixed text.
            findViewById<TextView>(R.id.tv_cover).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_cover).text = "\u4f60\u5df2\u4e0d\u5728\u6b64\u4f1a\u8bdd"
            mKeyBoard.editText.isFocusable = false
            mKeyBoard.forceShowInput()
            mKeyBoard.reset()
            mKeyBoard.editText.setText(null)
            mKeyBoard.editText.clearFocus()
            hideSoftInput(this@RoomActivity)
        }
    }

    /**
     * Builds one combined forward message from the selected events and hands it to the forward
     * manager; an empty list sends nothing.
     */
    fun combine(list: ArrayList<Event>) {
        if (list.isEmpty()) {
            return
        }

        val forwardEvents = ArrayList<Event>()
        val descriptions = ArrayList<String>()

        list.forEach {
            // Works on a deep copy so setting finSenderName does not alter the events shown in the
            // list.
            val itemCopy = it.deepCopy()
            itemCopy.finSenderName = RemarkManager.globalDisplayName(itemCopy.sender)
            forwardEvents.add(itemCopy)

            val builder = StringBuilder()
            // Each description is "sender: summary"; e.g. an image gives "Alice: [image label]",
            // and text "hi" gives "Alice: hi", because matchType returns null for text and the
            // body is used instead.
            val description = builder.append(RemarkManager.globalDisplayName(it.sender))
                .append(": ")
                .append(
                    matchType(it.contentAsJsonObject?.get("msgtype")?.asString ?: "m.text") ?: it.contentAsJsonObject?.get(
                        "body"
                    )?.asString ?: ""
                )
                .toString()
            descriptions.add(description)
        }

        // The title suffix: in a direct room with exactly two joined members it joins the own
        // display name, in other direct rooms it stays empty, and non-direct rooms get the channel
        // or group label.
        var type = ""
        val name = RoomUtils.getRoomDisplayName(this, mSession, mRoom, 2)
        if (mIsDirect) {
            if (mRoom.joinedMembers.size == 2) {
                type = getString(R.string.fc_and) + ServiceFactory.getInstance().sessionManager.currentSession!!.myUser.displayname
            }
        } else {
            type = if (mRoom.state.isChannel) getString(R.string.channel) else getString(R.string.fc_group)
        }

        val combineMessage = CombineForwardMessage()
        combineMessage.body = "$name$type${getString(R.string.fc_chat_record)}"
        combineMessage.events = forwardEvents
        combineMessage.descriptions = descriptions


        // The forward manager is looked up through ARouter and receives the message as JSON with
        // the source room id.
        val manager = ARouter.getInstance().navigation(IForwardManager::class.java)
        manager.sendForward(
                this, ForwardCombine(
                combineMessage.toJson(),
                mRoomId
        ))
    }

    /**
     * 检查身份确认
     */
    @SuppressLint("CheckResult", "ResourceAsColor")
    private fun fetchIdentity(isClick: Boolean = false) {
        val members = mRoom.members
        // the last member that is not the current user; falls back to the current user
        var member = RoomMember()
        members.forEach {
            if (it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId) {
                member = it
            }
        }
        if (member.userId == null) {
            member.userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        }
        RetrofitUtil.apiService().getUserAuthentication(member.userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val str = it.verify
                    // Any non-empty verify list counts as authenticated; onWindowFocusChanged
                    // reads this flag again later.
                    mRoom.userAuthenticated = str.size != 0
                    findViewById<TextView>(R.id.user_verified).visibility = if (mRoom.userAuthenticated) View.VISIBLE else View.GONE

                    if (isClick) {
                        // Sorting makes the toast lines appear in ascending code order; codes
                        // outside 1 to 6 add no line.
                        str.sortWith(Comparator { first, second -> first.compareTo(second) })
                        var verifyAction = ""
                        str.forEach {
                            when (it) {
                                1 -> verifyAction += "\n手机已验证"
                                2 -> verifyAction += "\nQB历史已验证"
                                3 -> verifyAction += "\nQB近期已验证"
                                4 -> verifyAction += "\n金融机构历史已验证"
                                5 -> verifyAction += "\n金融机构近期已验证"
                                6 -> verifyAction += "\n机构管理员已验证"
                            }
                        }

                        // When no known code was present, a single fallback line is shown.
                        if (verifyAction.isBlank()) {
                            verifyAction += "\n暂时没有验证信息"
                        }
                        val tv_content = layoutInflater.inflate(R.layout.view_toast_white_text, null)
                        tv_content.findViewById<TextView>(R.id.tvContent).text = verifyAction
                        // The toast uses a custom white-text view instead of its default layout.
                        var toast = Toast.makeText(this, verifyAction, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.view = tv_content
                        toast.show()

                    }


                }, { (it as java.lang.Throwable).printStackTrace() })
    }

    /*
     * 获取备注
     * */
    private fun getRemarkName(context: Context?, room: Room): String {
        if (context == null) {
            return ""
        }
        val sharedPreferences = context.getSharedPreferences(
                      "pref_persist",
                      Context.MODE_PRIVATE
              )
        val remarkJson = sharedPreferences.getString("pref_remark", "")
        Log.i("ttt", "1111：$remarkJson")
        // The stored map is keyed by a derived user id; an empty stored string parses to null,
        // which ends in an empty result.
        val remarks = Gson().fromJson(remarkJson, object : TypeToken<HashMap<String, QQRemark>>() {}.type) as HashMap<String, QQRemark>?
        if (remarks != null) {
            Log.i("ttt", "2222：${room.topic}")
            val from = RoomSummaryUtils.getTopic(room.topic)
            val qqStateJson = sharedPreferences.getString("pref_qq_state", "")
            val qq = Gson().fromJson(qqStateJson, QQState::class.java).qq
            // The partner id is the topic's qqid with the own number removed and, below, colons
            // removed; e.g. "123:456" with own number "123" becomes ":456" and then "456".
            val qqid = if (from.qqid.contains(qq)) {
                from.qqid.replace(qq, "")
            } else {
                from.qqid
            }
            // The key wraps the stripped id in a fixed prefix and suffix before the map lookup.
            val key = "@qq_${qqid.replace(":", "")}:qa.sumscope.pc.com"
            Log.i("ttt", "key：$key")
            return if (remarks.containsKey(key)) {
                remarks.get(key)?.remarkName.toString()
            } else {
                ""
            }
        }
        return ""
    }

    //身份确认提示语
    private fun identityConfirmationMessage(member: RoomMember) {
        val name: String
        if (getRemarkName(this@RoomActivity, mRoom) != "") {
            findViewById<TextView>(R.id.single_chat_statement_text).text = "开始和${getRemarkName(this@RoomActivity, mRoom)}聊天"
            name = getRemarkName(this@RoomActivity, mRoom)
        } else {
            findViewById<TextView>(R.id.single_chat_statement_text).text = "开始和${RoomUtils.getRoomDisplayName(this, mSession, mRoom, 1)}聊天"
            name = RoomUtils.getRoomDisplayName(this, mSession, mRoom, 1)
        }
        val orgName = AppUtils.getOrganizationName(member.userId)
        val message = "请确认对方是否是${orgName.replace("@", "")}的$name 发送十条消息将自动确认"

        mFragment?.let {
            it.messageSendService?.sendRoomHintMessage(message)
        }

        getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).edit().putLong("${mRoom.roomId}_identityConfirmationMessage", System.currentTimeMillis()).commit()
    }

    //判断是否发送过身份提示语
    private fun identityConfirmationMessageSend(): Boolean {
        val lastMessageTime = getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).getLong("${mRoom.roomId}_identityConfirmationMessage", 0)
        val todayZero = AppUtils.getTodayZero()
        if (lastMessageTime > todayZero) {
            return true
        } else {
            return false
        }
    }

    /**
     * Sets up the horizontal assist bar; clicking an item hides the bar, then either opens its
     * link or sends the item as a convo reply and runs its action.
     */
    private fun initAssistView() {
        mAssistAdapter = AssistAdapter(this)
                .setAssistListener(object : AssistAdapter.AssistClickListener {
                    override fun onClick(message: ConvoMessage, item: AssistItem) {

                        mAssistRecyclerView.visibility = View.GONE
                        // jump link
                        item.params?.href?.takeIf { !it.isBlank() }?.let {
                            WebViewActivity.start(this@RoomActivity, it)
                            return
                        }
                        // send message
                        mFragment!!.messageSendService.sendConvoReply(
                                message,
                                item.title,
                                item.type,
                                item.params.action
                        )

                        // Only items with an action are passed on to ConvActionHandler, after the
                        // reply has been sent.
                        item.params?.action?.let {
                            ConvActionHandler
                                    .handleAssistAction(this@RoomActivity,
                                            mRoom,
                                            message,
                                            item,
                                            mFragment?.messageSendService!!)
                        }
                    }
                })
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        mAssistRecyclerView = findViewById(R.id.room_convo_assist)
        mAssistRecyclerView.layoutManager = layoutManager
        mAssistRecyclerView.adapter = mAssistAdapter
    }


    /**
     * Each of these three factories wraps a handler object around this activity for the keyboard.
     */
    private fun initKeyBoardFuncListener(): (FuncType) -> Unit = KeyBoardFuncHandler(this)

    private fun initKeyBoardFuncChangeListener(funcViews: List<() -> Unit>): FuncLayout.OnFuncChangeListener =
        FuncChangeListener(this, funcViews)

    private fun initKeyBoardSendListener(): View.OnClickListener = SendClickListener(this)

    @SuppressLint("InflateParams", "CheckResult")
    private fun initKeyBoard() {
        mKeyBoard = findViewById(R.id.ek_bar)
        mEditText = mKeyBoard.editText

        // This is a static switch on EmoticonsKeyBoard, so it is shared by every keyboard
        // instance, and both license features must be on.
        EmoticonsKeyBoard.enableKnowledge =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isKnowledgeBase
                    && FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan

        findViewById<EmoticonsKeyBoard>(R.id.ek_bar).setAdapter(initEmotionKeyboard(mKeyBoard.editText))
        mPromptManager = RoomPromptManager(this)

        mKeyBoard.addSearchCallback(object : SearcherCallback {
            override fun onForward(answer: Answer) {
                val forwardUrl =
                    ForwardUrl(
                        answer.title,
                        answer.description,
                        answer.url ?: "",
                        "",
                        getString(R.string.knowledge_base),
                        urlStr = answer.url
                    )
                ARouter.getInstance().navigation(IForwardManager::class.java)
                    .sendForward(this@RoomActivity, forwardUrl)
            }

            // Sends a knowledge-base answer as a URL message, then collapses the keyboard and
            // confirms with a toast.
            override fun onSend(answer: Answer) {
                mFragment!!.messageSendService
                    .sendUrlMessage(
                        answer.url,
                        answer.title,
                        answer.description,
                        null,
                        answer.url,
                        "",
                        getString(R.string.knowledge_base)
                    )
                mKeyBoard.reset()
                Toast.makeText(this@RoomActivity, getString(R.string.send_ok), Toast.LENGTH_SHORT).show()
            }

        })

        mEditText.setOnClickListener { showSoftInput(this@RoomActivity, this@RoomActivity.mEditText) }

        // The same list is filled by createFuncView and read by the change listener, so both see
        // the same panels.
        val funcViews = ArrayList<() -> Unit>()
        mKeyBoard.addFuncView(createFuncView(this, mRoom, funcViews, initKeyBoardFuncListener()))
        mKeyBoard.onFuncChangeListener = initKeyBoardFuncChangeListener(funcViews)
        mKeyBoard.buttonSend.setOnClickListener(initKeyBoardSendListener())

        // Saves the input as a per-room draft on every user edit; skipInitialValue ignores the
        // value at subscription, and the second filter drops changes that already match the cache,
        // such as the onResume restore.
        RxTextView.textChangeEvents(mEditText)
            .skipInitialValue().filter { !isIgnoreTextUpdate }
            .filter { mLatestChatMessageCache.getLatestText(this, mRoomId) != mEditText.text.toString() }
            .subscribe {
                val value = mEditText.text.toString()
                mLatestChatMessageCache.updateLatestMessage(this, mRoomId, value)

                // E.g. a change 3 s after the last send reports typing (true only if the text is
                // not empty); 12 s after it, or before any send, nothing is reported.
                if (lastSendMessageTime > 0 && (System.currentTimeMillis() - lastSendMessageTime) <= 10000) {
                    mRoomTypingHelper.handleTypingNotification(value.isNotEmpty())
                }
            }

        // In the retail app the knowledge helper is used for smart bot rooms and for dispatch
        // rooms with no staff assigned (&& binds tighter than ||); otherwise a stock helper is
        // added only when its license flag is on.
        if (AppType.RETAIL.value == ServiceFactory.getInstance().options.appType && (mRoom.roomTopicProperty
                .swanBotType == "smart"
                    || mRoom.roomTopicProperty.custService?.type == "dispatch"
                    && mRoom.roomTopicProperty.custService?.staffId.isNullOrEmpty())
        ) {
            // 知识库功能
            val knowledgeHelper = KnowledgeHelper(this, mPromptManager, mEditText)
            mEditText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val r = Rect()
                    this@RoomActivity.window.decorView.getWindowVisibleDisplayFrame(r)
                    // The hidden height is the root view height minus the visible frame bottom; 0
                    // means the soft keyboard is closed, so the knowledge prompt is hidden.
                    val keyboardHeight = this@RoomActivity.window.decorView.rootView.height - r.bottom
                    if (keyboardHeight == 0) {
                        knowledgeHelper.hide()
                    }
                }
            })
        } else if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isKeyboardStockPlugin){
            mStockHelper = StockHelper(mPromptManager, this, mEditText)
        }

        // 链接助手
        mUrlHelper = UrlHelper(this, mEditText)

        // @用户提示
        mRemindHelper = RemindHelper(
            this,
            mPromptManager,
            mRoom,
            mUserId,
            mEditText,
            mKeyBoard.findViewById(R.id.input_hint)
        )

        // TOPIC 提示
        mEditText.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            return@OnKeyListener mRemindHelper.onKey(v, keyCode, event) || mChannelHelper.onKey(v, keyCode, event)
        })
        mChannelHelper =
            ChannelHelper(this, mPromptManager, mEditText)

        // key board 状态容器
        val keyboardViewHolder = FrameLayout(this).apply { id = R.id.func_view_keyboard }
        // This container is the panel that notifyFixed later fills with a fixed convo layout.
        mKeyBoard.addFuncView(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD, keyboardViewHolder)

        // 机器人指令提示
        if (mRoom.state.is_direct && isBot(mRoom.anotherMember?.userId) == true) {
            // Bot commands load asynchronously; the command helper is created only when the
            // response names a bot, so until then no command prompt exists.
            getBotApi().getCommand(mRoom.anotherMember?.userId ?: "")
                .asyncIO()
                .subscribe({ rsp ->
                    if (rsp.botId != null) {
                        mCommandHelper = CommandHelper(
                            this,
                            mPromptManager,
                            mEditText,
                            mKeyBoard.findViewById<ImageView>(R.id.btn_command),
                            rsp.botId,
                            rsp.commands ?: emptyList()
                        )
                    }
                }, {
                    (it as java.lang.Throwable).printStackTrace()

                })
        } else {
            // The target user is passed only when the room topic requests sending on entering the
            // room.
            mGlobalCommandHelper = GlobalCommandHelper(
                this,
                mPromptManager,
                mEditText,
                findViewById(R.id.input_hint),
                mRoomId,
                if (mRoom.roomTopicProperty.isSendEnterRoom == true) mRoom.anotherMember?.userId else null
            )
        }

        // The navigation menu is fetched only when a non-empty bot id is configured; errors are
        // only printed.
        mRoom.roomTopicProperty.navigationMenus?.botId?.takeIf { it.isNotEmpty() }?.let {
            getBotApi().getBotNavigation(it)
                .asyncIO()
                .subscribe({ rsp ->
                    mKeyBoard.initNavigationMenu(rsp)
                }, {
                    (it as java.lang.Throwable).printStackTrace()

                })

        }
        if (mRoom.roomTopicProperty.hiddenInputBox == true) {
            toggleInput(false)
        }
        // Runs last so the ban state applies to the fully built keyboard.
        banTalk()
    }

    /**
     * Needs mFragment, so it runs after initMessageFragment; it restores any media that was
     * pending in the saved state and resumes resizing and sending it.
     */
    private fun initMediaSender(savedInstanceState: Bundle?) {
        val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache
        mRoomMediasSender = RoomMediasSender(this, mFragment, mediaCache)
        mRoomMediasSender.onRestoreInstanceState(savedInstanceState)
        mRoomMediasSender.resumeResizeMediaAndSend()
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // Without the voice license, the voice switch button is hidden and no recorder helper is
        // created.
        if (finoLicenseService.feature.isVoiceMessage) {
            val voiceButton = mKeyBoard.buttonVoice
            val audioRecorderHelper = AudioRecorderHelper(this, mRoomMediasSender, voiceButton)
            audioRecorderHelper.init()
        } else {
            mKeyBoard.voiceSwitchButton.visibility = View.GONE
        }
    }

    /**
     * After a recreation the fragment manager already holds the list fragment under the tag, so it
     * is reused with fresh arguments rather than added twice.
     */
    private fun initMessageFragment() {
        val fragmentManager = supportFragmentManager
        val oFragment = fragmentManager.findFragmentByTag("TAG_MESSAGES_LIST_FRAGMENT")
        mFragment = oFragment as? MessageListFragment
        val clContainer = findViewById<RelativeLayout>(R.id.msg_container)
        // The watermark goes in at child index 1 of the container, so initWaterMark must have
        // created mWatermark first.
        clContainer.addView(mWatermark, 1)
        if (mFragment == null) {
            mFragment = MessageListFragment.newInstance(mUserId, mRoomId, R.layout.fragment_message_list, mEventId)
            val messageBuilder = fragmentManager.beginTransaction()
            messageBuilder.add(R.id.anchor_fragment_messages, mFragment!!, "TAG_MESSAGES_LIST_FRAGMENT")
            messageBuilder.commit()
        } else {
            val args = MessageListFragment.args(mUserId, mRoomId, R.layout.fragment_message_list, mEventId)
            mFragment!!.arguments = args
        }
    }

    /**
     * Creates the read marker manager for a live timeline with a stored summary, and, for more
     * than 10 unread notifications, shows a banner that jumps to the last read event.
     */
    private fun initReadMarker() {
        if (mRoom.liveTimeLine != null && mRoom.liveTimeLine.isLiveTimeline && mSession.dataHandler.store.getSummary(mRoomId) != null)
            mReadMarkerManager = ReadMarkerManager(this, mFragment!!, mRoom, null)

        val summary = mSession.dataHandler.store.getSummary(mRoomId)

        var readReceiptEventId: String? = null
        summary?.let {
            readReceiptEventId = it.readReceiptEventId
        }
        summary?.let {
            // E.g. 12 unread gives a banner with the count; 10 or fewer shows no banner here.
            if (it.notificationCount > 10) {
                val new_message = findViewById<LinearLayout>(R.id.new_message)
                new_message.visibility = View.VISIBLE
                val new_message_text = findViewById<TextView>(R.id.new_message_text)
                new_message_text.text = getString(R.string.fc_new_message, it.notificationCount)
                findViewById<LinearLayout>(R.id.new_message).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val new_message = this@RoomActivity.findViewById<LinearLayout>(R.id.new_message)
                        new_message.visibility = View.GONE

                        var indexOf: Int? = null
                        val dataSource = mFragment?.messageAdapter
                        val allRow = dataSource?.getAllRows()
                        allRow?.let {
                            run {
                                // Finds the row of the read-receipt event among the loaded rows;
                                // indexOf stays null when it is not loaded.
                                for ((i, row) in allRow.withIndex()) {
                                    if (row.event.eventId == readReceiptEventId) {
                                        indexOf = i
                                        break
                                    }
                                }
                            }
                        }

                        // The divider is a local message row built with type m.divider; it is not
                        // sent to the room.
                        val content = Message()
                        content.msgtype = "m.divider"
                        content.body = getString(R.string.below_new_messages)

                        val event = Event(content, mUserId, mRoomId)
                        val row = MessageRow(event, mRoom.state)
                        if (indexOf == null || indexOf == -1) {
                            // The read receipt is not loaded: reopen the list around it
                            mEventId = readReceiptEventId
                            dividerRow = row
                            val oldFragment = mFragment
                            // The new fragment opens at the read-receipt event; the read marker
                            // manager and media sender are pointed at it because they hold their
                            // own fragment reference.
                            mFragment = MessageListFragment.newInstance(mUserId, mRoomId, R.layout.fragment_message_list, mEventId)
                            mReadMarkerManager?.setMessageListFragment(mFragment!!)
                            mRoomMediasSender.setMessageListFragment(mFragment)
                            val messageBuilder = supportFragmentManager.beginTransaction()
                            messageBuilder.remove(oldFragment!!)
                            messageBuilder.add(R.id.anchor_fragment_messages, mFragment!!, "TAG_MESSAGES_LIST_FRAGMENT")
                            messageBuilder.commit()
                        } else {
                            mFragment?.let {
                                val msgAdapter = it.messageAdapter

                                indexOf?.let {
                                    // Inserting at the found index places the divider just before
                                    // the read-receipt row, pushing that row down by one.
                                    msgAdapter?.insert(it, row)
                                }
                            }
                            mFragment?.scrollToRow(row, false)
                        }
                    }
                })
            }
        }
    }

    /**
     * Returns false when there is no current session or the room id is unknown to the data
     * handler; onCreate then shows a toast and finishes.
     */
    private fun initSession(): Boolean {
        var session: MXSession? = ServiceFactory.getInstance().sessionManager.currentSession
        if (null == session) {
            return false
        }

        mSession = session
        mLatestChatMessageCache = ServiceFactory.getInstance().sessionManager.defaultLatestChatMessageCache
        mUserId = mSession.credentials.userId
        mRoomId = intent.getStringExtra("roomId")

        // The room is looked up without being created, so an unknown id ends the setup here.
        var room: Room? = mSession.dataHandler.getRoom(mRoomId, false)
        if (null == room) {
            return false
        }

        mRoom = room!!
        mEventId = intent.getStringExtra("eventId")

        // Opening a room tagged as deleted removes that tag.
        if (RoomUtils.isRoomDeleted(mRoom)) {
            RoomUtils.removeRoomTag(mRoom, "delete")
        }

        if (mRoom.isEncrypted) {
            CloudSecretManager.checkVerifyPassword()
        }
        mIsDirect = RoomSummaryUtils.isDirectRoom(mSession.dataHandler, mRoomId)
        mCallId = intent.getStringExtra("callId")
        MessageLimitManager.checkDeleteRoomMessagesOvertime(mRoomId)
        setTitle()

        // Every ShowInvitePopWindowEvent on the bus opens an invite pop window; the subscription
        // is tied to the lifecycle and the destroy disposer.
        onDestroyDisposer.add(RxBus.asObservable()
            .filter { it is ShowInvitePopWindowEvent }
            .cast(ShowInvitePopWindowEvent::class.java).bindToLifecycle(this)
            .subscribe(object : Consumer<ShowInvitePopWindowEvent> {
                override fun accept(t: ShowInvitePopWindowEvent?) {
                    val invitePopWindow = InviteBottomPopWindow(this@RoomActivity)
                    invitePopWindow.show()
                }
            }))

        return true
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        initToolBar(findViewById(R.id.toolbar))
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setTitleEllipsize(TextUtils.TruncateAt.MIDDLE)

            // In handset mode the toolbar shows a tinted earpiece mark at its end; otherwise no
            // end drawable.
            val earpieceModeDrawable = if(Preferences.isHandsetMode) ContextCompat.getDrawable(this, R.drawable.sdk_voice_ic_mark_earpiece) else null
            val wrappedTintDrawable = earpieceModeDrawable?.tint(attrColor(R.attr.NAV_TP_color_normal))
            it.setCompoundDrawablesWithIntrinsicBounds(null, null,
                wrappedTintDrawable, null)
        }
        findViewById<Toolbar>(R.id.toolbar).navigationClicks().subscribe({
            // The navigation click only toggles the top info card when a portrait pager view is
            // set.
            mPortraitPagerView?.let {
                val topInfoCard = findViewById<FrameLayout>(R.id.topInfoCard)
                mFragment?.enableListScrollToPosition = false
                topInfoCard.visibility = if (topInfoCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }, { (it as java.lang.Throwable).printStackTrace() })

        // Index 0 is the back-pagination spinner and 1 the forward one; refreshLoadStatus
        // addresses them by that position.
        loadingViews = arrayOf(findViewById(R.id.loading_room_paginate_back_progress),
            findViewById(R.id.loading_room_paginate_forward_progress))

        mRoomTypingHelper = RoomTypingHelper(this, mRoom, mSession)

        mRoomMediaChooser = RoomMediaChooser(this)

        mVectorOngoingConferenceCallView = findViewById(R.id.room_ongoing_conference_call_view)

        findViewById<TextView>(R.id.tv_forward).setOnClickListener(ForwardClickListener(this))

        findViewById<TextView>(R.id.tv_favorite).setOnClickListener(BatchCollectionClickListener(this))

        // The audio tip starts hidden, and the close button hides it again with the current
        // handset setting.
        changeAudioPlayingTipVisibility(false, Preferences.isHandsetMode)
        findViewById<ImageView>(R.id.ivCloseAudioPlayingTip).setOnClickListener {
            changeAudioPlayingTipVisibility(false, Preferences.isHandsetMode)
        }

    }

    /**
     * Creates the watermark view and decides its visibility: secret rooms follow their own flag, a
     * globally disabled watermark is hidden, a fixed one is shown, and a changeable one starts
     * hidden and then follows bus events and the room topic.
     */
    private fun initWaterMark() {
        val mIdRegex = Regex("@(.*):.*")
        val idMatchResult = mIdRegex.find(mUserId)

        // The id is the part of the matrix id between "@" and the first colon after it; e.g.
        // "@alice:host" gives "alice", and the fixed fallback is used when the id does not match.
        val id = idMatchResult?.groupValues?.get(1) ?: "用户ID"
        val username = mSession.myUser?.displayname
        mWatermark = WatermarkView(this).apply {
            setWatermark(WatermarkUtil.watermarkUsername(username ?: id))
            setDescription(WatermarkUtil.watermarkCompanyName())
        }
        if (mRoom.state.is_secret) {
            mWatermark.visibility = if (mRoom.state.enable_watermark) View.VISIBLE else View.GONE
            return
        }

        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermark) {
            mWatermark.visibility = View.GONE
            return
        }

        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermarkChangeable) {
            mWatermark.visibility = View.VISIBLE
            return
        }
        mWatermark.visibility = View.GONE


        // Each toggle event also posts a room notice that names the user and whether the watermark
        // was turned on or off.
        RxBus.observe<WaterMarkEvent>()
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe {
                mWatermark.visibility = if (it.visible) View.VISIBLE else View.GONE
                mFragment?.messageSendService?.sendRoomNotice("${mSession.myUser?.displayname ?: id}${if (it.visible) getString(R.string.open_the) else getString(R.string.shut_down)}${getString(R.string.fc_watermark_background)}")

            }
        // A watermark flag in the topic JSON can override the hidden start state.
        setWatermark(mRoom.state.topic)
    }

    /**
     * Counts location as on when either the GPS or the network provider is enabled.
     */
    fun isGPSOPen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }

    /**
     * Starts a single location request with the SignIn purpose, only when the location menu is
     * configured, the app is retail and the room is a dispatch room, and only after the
     * permissions are granted.
     */
    private fun locate() {
        if (ServiceFactory.getInstance().options.appConfig.roomMenu.location &&
                (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) &&
                mRoom.roomTopicProperty.custService?.type == "dispatch") {
            val next = {
                val aMapLocationClient = AMapLocationClient(this)
                mLocationClient = aMapLocationClient
                try {
                    val mLocationClientOption = AMapLocationClientOption()
                    mLocationClientOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
                    aMapLocationClient.setLocationOption(mLocationClientOption)
                    aMapLocationClient.setLocationListener { }
                    aMapLocationClient.startLocation()
                } catch (e: Exception) {
                    Log.e("RoomActivity", "locate()", e)
                }
            }

            val deny = null
            checkPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), next, deny, { })
        }
    }

    /**
     * Returns null for text and alert messages so combine uses their body; every other type
     * becomes a bracketed label, with unknown types sharing one.
     */
    private fun matchType(it: String): String? {
        return when (it) {
            Message.MSGTYPE_TEXT -> null
            "m.alert" -> null
            Message.MSGTYPE_FILE -> "[${getString(R.string.file)}]"
            Message.MSGTYPE_IMAGE -> "[${getString(R.string.image)}]"
            Message.MSGTYPE_AUDIO -> "[${getString(R.string.message_type_audio)}]"
            Message.MSGTYPE_VIDEO -> "[${getString(R.string.message_type_video)}]"
            Message.MSGTYPE_LOCATION -> "[${getString(R.string.finosdkcommon_location)}]"
            "m.url" -> "[${getString(R.string.link)}]"
            else -> "[${getString(R.string.other)}]"
        }
    }

    /**
     * Lets the fragment map the shared elements when this activity runs a shared-element
     * transition, such as returning from a media preview.
     */
    private fun prepareTransitions() {
        setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                super.onMapSharedElements(names, sharedElements)
                mFragment?.onMapSharedElements(names, sharedElements)
            }
        })
    }

    /**
     * When last is false a toast is shown and nothing is saved; otherwise the message is saved to
     * the netdisk as JSON with its sender, party and id.
     */
    internal fun process(context: Context, message: Message, from: String, fromParty: String, id: String, last: Boolean = true) {
        if (!last) {
            Toast.makeText(context, SecurityWallReplace.replace("此文件是保密墙文件，已设置禁止收藏"), Toast.LENGTH_SHORT).show()
            return
        }
        NetdiskService.favoriteNoTip(context, FileReq(message.msgtype, message.toJson(), from, fromParty, id))

    }

    /**
     * Swaps a list opened at a specific event for one on the live timeline; does nothing when no
     * event id is set.
     */
    private fun resetToLiveRoom(){
        if (mEventId != null) {
            mEventId = null
            // Removing the extra keeps a recreation from reopening the list at the old event.
            intent.removeExtra("eventId")
            // Inside let, it is still the old fragment, captured before mFragment is reassigned,
            // so the transaction removes the old one and adds the new one.
            mFragment.let {
                mFragment = MessageListFragment.newInstance(mUserId,mRoomId,R.layout.fragment_message_list,mEventId)
                mReadMarkerManager?.setMessageListFragment(mFragment!!)
                mRoomMediasSender.setMessageListFragment(mFragment)
                supportFragmentManager.beginTransaction()
                    .remove(it!!)
                    .add(R.id.anchor_fragment_messages, mFragment!!, TAG_MESSAGES_LIST_FRAGMENT)
                    .commit()
            }

        }
    }

    private fun sendMedias(sharedDataItems: ArrayList<SharedDataItem>) {
        for (item in sharedDataItems) {
            sendQQImage(item.uri)
        }
    }

    // Sends what another screen returned in [data], depending on [type].
    private fun sendNonTextMessage(data: Intent?, type: Int) {
        when (type) {
            REQUEST_CODE_FILES -> {
                mRoomMediasSender.sendMedias(data)
            }
            REQUEST_CODE_CAMERA -> {
                // The camera result is read from the chooser's last picture uri or else from the
                // shared mediaUri; each is cleared after use so a repeated result does not send
                // the picture twice.
                if (mRoomMediaChooser.lastPictureUri != null) {
                    mRoomMediasSender.sendMedia(SharedDataItem(mRoomMediaChooser.lastPictureUri!!))
                    mRoomMediaChooser.lastPictureUri = null
                } else {
                    mediaUri?.let {
                        mRoomMediasSender.sendMedia(SharedDataItem(it))
                        mediaUri = null
                    }
                }
            }
            REQUEST_CODE_ALBUM -> {
                // A missing flag or missing data counts as original size.
                val isOriginal = data?.getBooleanExtra("extra_result_original_enable", true)
                        ?: true
                val containers = Matisse.obtainResult(data).mapTo(ArrayList()) { uri ->
                    SharedDataItem(uri).apply {
                        originalEnable = isOriginal
                    }
                }
                mRoomMediasSender.sendMedias(containers)
            }
            REQUEST_CODE_SELECT_LOCATION -> {
                // A missing or differently typed extra gives null and nothing is sent.
                val location = data?.getSerializableExtra("location") as? LocationActivity.Location
                location?.apply {
                    mFragment?.messageSendService?.sendLocationMessage(name, address, latitude, longitude)
                }
            }
            REQUEST_CODE_CHOOSE_REMIND -> {
                val nameList = data?.getStringArrayListExtra("RESULT_NAME_LIST")
                val idList = data?.getStringArrayListExtra("RESULT_ID_LIST")
                // A result without the id list throws here.
                mRemindHelper.remindMembers(nameList, idList!!)
            }
            REQUEST_CODE_PREVIEW_IMAGE -> {
                val list = obtainMatissePreviewResult(data)?.mapTo(ArrayList()) {
                    SharedDataItem(it)
                }
                list?.let {
                    mRoomMediasSender.sendMedias(it)
                }
            }
            REQUEST_CODE_CHOOSE_TRANS_ORDER -> finish()
            REQUEST_CODE_INVESTMENT_COLLECTION -> {
                data?.getParcelableExtra<PortfolioData>("EXTRA_PORTFOLIO")?.list?.forEach {
                    mFragment?.messageSendService?.sendInvestmentCollectionMessage(it)
                }
            }

            REQUEST_CODE_PRODUCTS -> {
                // Each product goes out as its own message with the same recommendation body.
                val products: List<ProductInfo>? = gson.fromJson(data?.getStringExtra("EXTRA_PRODUCTS"),
                        object : TypeToken<List<ProductInfo>>() {}.type)
                if (products != null) {
                    for (product in products) {
                        mFragment?.messageSendService?.sendProductMessage(getString(R.string.product_recommend_body), product)
                    }
                }
            }
            REQUEST_CODE_CREATE_CHANNEL -> {
                // Without data the result is ignored; with data the current input is cleared and
                // replaced by a channel mention.
                data ?: return
                mEditText.setText("")
                val channelId = data.getStringExtra("EXTRA_CREATED_CHANNEL_ID")
                val channelNameRaw = data.getStringExtra("EXTRA_CREATED_CHANNEL_NAME")
                val channelName = "#$channelNameRaw"
                val signals = ArrayList<Signal>()
                val json = JsonObject().apply {
                    val userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                    addProperty("inviter", userId)
                    addProperty("roomId", channelId)
                }
                // The signal spans the whole sent text; e.g. channel "ops" sends "#ops" and the
                // span value is 3 + 1 = 4.
                signals.add(Signal("#", json, 0, channelNameRaw.length + 1))
                mFragment?.messageSendService?.sendTextMessage(channelName, null, null, signals, null)
            }
            REQUEST_CODE_SEND_BUSINESS_CARD -> {
                data ?: return
                val info = BusinessCardInfo().apply {
                    // Only the first selected user of each list becomes the business card.
                    user_id = data.getStringArrayListExtra("EXTRA_RESULT_LIST")[0]
                    user_name = data.getStringArrayListExtra("EXTRA_RESULT_LIST_NAME")[0]
                }
                val msg = BusinessCardMessage().apply { this.info = info }
                mFragment?.messageSendService?.send(msg)
            }
        }
    }

    private fun sendQQImage(uri: Uri) {
        val topic = RoomSummaryUtils.getTopic(mRoom.topic)
        val qqStateJson = getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("pref_qq_state", "")
        val qq = Gson().fromJson(qqStateJson, QQState::class.java).qq
        val qqId = topic.qqid
        // The QQ chat id is the topic's qqid without the own QQ number and without colons.
        var chatId = qqId

        if(qqId.contains(qq)){
            chatId = qqId.replace(qq, "")
        }
        if(chatId.contains(":")){
            chatId = chatId.replace(":","")
        }
        val chatType = if(topic.isDirect){
            0
        }else{
            1
        }

        val path = getRealPathFromURI(uri)
        val file = File(path)

        val payload = Payload(
                qq,
                qq,
                chatId, chatType, 0, file.name, ""
        )

        val requestFile = RequestBody.create(MediaType.parse("image/png"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        Log.i("ttt", "sendTextToQQ\uff1a$payload")
        RetrofitUtil.apiService().sendImageToQQ(chatType, qq, qq, chatId, "remote", 0, body)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })
    }

    private fun sendQQText(text : String){
        val topic = RoomSummaryUtils.getTopic(mRoom.topic)
        val qqStateJson = getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("pref_qq_state", "")
        val qq = Gson().fromJson(qqStateJson, QQState::class.java).qq
        val qqId = topic.qqid
        // The QQ chat id is the topic's qqid without the own QQ number and without colons.
        var chatId = qqId

        if(qqId.contains(qq)){
            chatId = qqId.replace(qq, "")
        }
        if(chatId.contains(":")){
            chatId = chatId.replace(":","")
        }
        val chatType = if(topic.isDirect){
            0
        }else{
            1
        }
        val payload = Payload(
                qq,
                qq,
                chatId, chatType, 0, "", text
        )
        Log.i("ttt", "sendTextToQQ\uff1a$payload")
        RetrofitUtil.apiService().sendTextToQQ(payload)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })
    }

    /**
     * Uses the event recorded by onScroll or onLatestEventDisplay; it may still be null when no
     * row was seen at the bottom.
     */
    private fun sendReadReceipt() {
        mRoom.sendReadReceipt(mLatestDisplayedEvent, null)
    }

    /**
     * Runs action after an optional identity statement: only single chats with a member of another
     * organization are checked, and action always runs, whether the statement was sent, skipped or
     * its request failed.
     */
    fun sendSingleChatMessage(action: () -> Unit) {
        val roomType = mRoom.roomType
        if (roomType == context.getString(R.string.fc_chat)) {
            val allMember = mRoom.getMembers()
            var member = RoomMember()
            // The other member is the last non-self member in the list; when none exists the own
            // id is used, which makes the organizations equal and runs action at once.
            for (roomMember in allMember) {
                val memberUserId = roomMember.getUserId()
                val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
                if (memberUserId != currentSession.myUserId) {
                    member = roomMember
                }
            }
            if (member.getUserId() == null) {
                val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
                member.setUserId(currentSession.myUserId)
            }
            if (AppUtils.getOrganizationName(mUserId) == AppUtils.getOrganizationName(member.getUserId())) {
                action()
                return
            }
            val sessionManager = FinoChatClient.getInstance().sessionManager
            // A new session is created from the current home server config only to read its
            // authorization for the request.
            val mxSession = sessionManager.createSession(sessionManager.currentSession.homeServerConfig)
            val sharedPreference =
                getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            // The key hashes the member id, API URL, a fixed label and the room id, so the daily
            // limit is per member, server and room.
            val statementSentKey =
                MD5Utils.getMD5String(member.getUserId() + AppUtils.getApiURL(this) + "single_chat_statement_send_system_last" + mRoom.getRoomId())
            val lastStatementTime = sharedPreference.getLong(statementSentKey, 0)

            // The statement is sent at most once per day and room
            if (lastStatementTime < AppUtils.getTodayZero()) {
                val disposable = RetrofitUtil.apiService().getSingleChatStatementTags(fcid = FinoChatClient.getInstance().accountManager().loginUserId(),
                    jwt = mxSession.credentials.authorization)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.tags.isNotEmpty()) {
                            var hit = false
                            for (i in it.tags.indices) {
                                if (it.tags[i] == "单聊声明") {
                                    hit = true
                                    break
                                }
                            }
                            if (hit) {
                                val userName = StringBuilder()
                                userName.append("你好,我是")
                                    .append(
                                        AppUtils.getOrganizationName(ServiceFactory.getInstance().sessionManager.currentSession!!
                                            .myUserId).replace("@", ""))
                                    .append('的')
                                    .append(ServiceFactory.getInstance().sessionManager.currentSession!!.getMyUser().displayname)
                                // The statement goes out as a text message with format
                                // text/identity, and its send time is recorded only after that.
                                mFragment?.messageSendService?.sendTextMessage(userName.toString(), null, null, null, null, "text/identity")
                                sharedPreference.edit().putLong(statementSentKey, System.currentTimeMillis()).commit()
                            }
                        }
                        action()
                    }, {
                        (it as java.lang.Throwable).printStackTrace()
                        action()
                    })
            } else {
                action()
            }
        } else {
            action()
        }
    }

    /**
     * Sends the input as an in-place convo layout: a hypertext row with the text, a divider line,
     * then one linked item per stock found in the text.
     */
    fun sendStockMessage() {
        val matchMessage = mEditText.text.toString()
        val stocks = StockManager.findStocks(matchMessage)

        val layout = ConvLinearLayout()
        layout.display = LayoutDisplay().apply {
            type = "inplace"
        }
        layout.type = "linear"
        layout.title = "linear"
        layout.params = LinearLayoutParams().apply {
            border = 0
            widgets = mutableListOf<BaseWidget>(
                Widget().apply {
                    title = matchMessage
                    type = "hypertext"
                    params = Widget.WidgetParams()
                },
                Widget().apply {
                    title = ""
                    type = "line"
                    params = Widget.WidgetParams().apply {
                        color = "#d9d9d9"
                    }
                }
            ).apply {
                addAll(stocks.map {
                    Widget().apply {
                        // E.g. a stock with code "600000" and name "X" gives the title "$600000
                        // X"; its link carries code, market and the current user as staffId.
                        title = "$" + it.code + " " + it.name
                        type = "item"
                        params = Widget.WidgetParams().apply {
                            color = "#d9d9d9"
                            href = String.format(
                                ServiceFactory.getInstance().options.apiURLTrimmed + "/webapps/pages/stockdetail?code=%s&market=%s&staffId=%s",
                                it.code,
                                it.market,
                                mUserId
                            )
                            action = "href"
                        }
                    }
                })
            }
        }


        val uiMessage = ConvoMessage()
        uiMessage.msgtype = "fc.convo.ui"
        uiMessage.layout = layout
        uiMessage.body = matchMessage

        mFragment?.messageSendService?.send(uiMessage, object : ApiCallback<Void> {
            override fun onSuccess(info: Void?) {
                // Statistics are recorded only on success; the input is cleared at once below
                // without waiting for the result.
                val stocksStr = stocks.map { "${it.code} ${it.name}" }.joinToString(",")
                StatisticsManager.onEvent("done", "msg_room_stock", "id" to mRoomId, "content" to stocksStr)
            }
            override fun onNetworkError(e: Exception?) {

            }

            override fun onMatrixError(e: MatrixError?) {

            }

            override fun onUnexpectedError(e: Exception?) {

            }
        })
        mEditText.setText("")
    }

    /**
     * Parsing with markwon decides the format: text that contains any markdown node is sent with
     * format "markdown", otherwise with no format.
     */
    fun sendTextMessage() {
        val matchMessage = mEditText.text.toString()
        val document = markwon(this).parse(matchMessage)
        sendMessage(matchMessage, null, if (document.hasMarkdownNode()) "markdown" else null)
        mEditText.setText("")
    }

    fun sendUrlMessage() {
        val content = mEditText.text.toString()
        // Text made only of characters up to space is refused with a toast.
        if (TextUtils.isEmpty(content.trim { it <= ' ' })) {
            Toast.makeText(this, "不能发送空白消息", Toast.LENGTH_SHORT).show()
            return
        }
        // The link preview fields come from what UrlHelper holds for the current input.
        val msg = mUrlHelper.getBody()
        val title = mUrlHelper.getTitle()
        val description = mUrlHelper.getDescription()
        val domain = mUrlHelper.getDomain()
        val url = mUrlHelper.getUrl()
        val image = mUrlHelper.getImage()
        mFragment!!.messageSendService.sendUrlMessage(msg, title, description, domain, url, image, "")
        mEditText.setText("")
    }

    /**
     * Applies an isWaterMark flag from topic JSON; an empty topic, JSON without the key or a topic
     * that is not a JSON object leaves the visibility unchanged.
     */
    private fun setWatermark(watermark: String?) {
        if (TextUtils.isEmpty(watermark)) {
            return
        }
        try {
            // A plain topic such as "hello" does not parse to an object; the exception is caught
            // and only printed.
            val watermarkObject = JsonParser().parse(watermark).asJsonObject
            if (!watermarkObject.has("isWaterMark")) {
                return
            }
            mWatermark.visibility = if (watermarkObject.get("isWaterMark").asBoolean) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles a row appended at the end: own messages, and other messages while the list is locked
     * to the bottom and the screen is resumed, jump to the bottom; when not locked the unread
     * banner gets a count.
     */
    private fun showMessageRow(row: MessageRow, animate: Boolean) {
        mAssistRecyclerView.visibility = View.GONE
        val msgSender = row.event.sender

        // 自己发消息直接滚底
        if (msgSender == mUserId || (mLockScrollBottom && isResume)) {
            mReadMarkerManager?.handleJumpToBottom()
        }
        if (!mLockScrollBottom) {
            // E.g. 50 rows with the latest displayed event at index 45 give 50 - 45 - 1 = 4
            // unread; when that event is not found the index falls back to 48, giving 1.
            val lastRowIndex = mFragment?.messageAdapter?.getAllRows()?.size ?: 0
            val index = mFragment?.messageAdapter?.getAllRows()?.indexOfFirst { it.event.eventId == mLatestDisplayedEvent?.eventId }
                ?.takeIf { it != -1 } ?: (lastRowIndex - 2)
            val unreadMsgCount = lastRowIndex - index - 1


            showNewMessage(unreadMsgCount)
        }
    }

    /**
     * Reuses the read-marker banner as a bottom-aligned new-message badge; the "new" tag lets
     * onLatestEventDisplay hide it once the bottom is reached.
     */
    private fun showNewMessage(cnt: Int) {
        val newMessage = findViewById<LinearLayout>(R.id.new_message)
        newMessage.visibility = View.VISIBLE
        newMessage.tag = "new"
        val params = newMessage.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        newMessage.requestLayout()
        findViewById<ImageView>(R.id.new_message_icon).setImageResource(R.drawable.sdk_ic_chevrons_down)
        findViewById<TextView>(R.id.new_message_text).text = cnt.toString()
        newMessage.setOnClickListener {
            findViewById<LinearLayout>(R.id.new_message).visibility = View.GONE
            mFragment?.scrollToBottom()
        }
    }

    private fun transOrder() {
        StatisticsManager.onEvent("click", "msg_room_transfer", *arrayOf("id" to (mRoom.roomTopicProperty.custService?.orderId
                ?: "")))
    }

    /**
     * "online" and "mobile_online" show the green dot with their label; anything else, including
     * null, shows grey offline.
     */
    private fun updateSingleChatOnlineUI(string: String? = "offline") {
        val vRedDot = findViewById<View>(R.id.vRedDot)
        val tvOnlineStatus = findViewById<TextView>(R.id.tvOnlineStatus)
        when {
            string in arrayOf("online", "mobile_online") -> {
                vRedDot.setCornerRadius(Color.parseColor("#039E86"), TextLayoutUtil.dp2px(this, 5f))
                tvOnlineStatus.setTextColor(Color.parseColor("#039E86"))
                tvOnlineStatus.text = if (string == "online") "PC在线" else "手机在线"
            }
            else -> {
                vRedDot.setCornerRadius(Color.parseColor("#CDCFD2"), TextLayoutUtil.dp2px(this, 5f))
                tvOnlineStatus.setTextColor(Color.parseColor("#CDCFD2"))
                tvOnlineStatus.text = "离线"
            }
        }
    }
    /**
     * For single chats with a member of another organization whose server tags include the
     * statement tag, counts today's messages; after three from each side it shows a confirmation
     * footer once, and after five more from each side it requests automatic authentication.
     */
    fun addAutoFooter() {
        if (mRoom.roomType != context.getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) return
        val client = FinoChatClient.getInstance()
        val sessionManager = client.sessionManager
        val session = sessionManager.createSession(sessionManager.currentSession.homeServerConfig)
        // The other member is the last non-self member; an empty RoomMember leaves userId null and
        // the request below is skipped.
        val roomMember = mRoom.members.lastOrNull {
            it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        } ?: RoomMember()
        val mImHostUrl = AppUtils.getOrganizationName(mUserId)
        val member = roomMember.userId?.let { AppUtils.getOrganizationName(it) }
        if (mImHostUrl == member) return
        roomMember.userId?.run {
            RetrofitUtil.apiService()
                    .getSingleChatStatementTags(this, session.credentials.authorization)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ tagResponse ->
                        val existSingleChat = tagResponse.tags?.run {
                            size != 0 && contains("单聊声明")
                        } ?: false
                        if (!existSingleChat) return@subscribe
                        val token = "${mRoom.roomId}_authentication"
                        val deadLine = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
                                .getLong(token, 0L)
                        // A confirmation stored after today's midnight means it was already done
                        // today.
                        if (deadLine > AppUtils.getTodayZero()) return@subscribe //在deadLine时间前已确认
                        val msgs = mFragment?.messageAdapter?.getMessageRows()?.takeIf { it.isNotEmpty() }
                                ?: return@subscribe
                        var oneSelfCount = 0
                        var oneOtherCount = 0
                        var timeline = 0L

                        for (msg in msgs) {
                            // Only messages after today's midnight count; e.g. the order other,
                            // self, other, self, other, self reaches three each at the sixth,
                            // whose timestamp becomes timeline.
                            if (msg.event.originServerTs <= AppUtils.getTodayZero()) continue
                            if (msg.event.sender == roomMember.userId) oneOtherCount++ else oneSelfCount++
                            if (oneOtherCount >= 3 && oneSelfCount >= 3) {
                                timeline = msg.event.originServerTs
                                break
                            }
                        }

                        Log.d("nell88-1", "nell-oneSelfCount: $oneSelfCount, oneOtherCount: $oneOtherCount")
                        if (oneSelfCount >= 3 && oneOtherCount >= 3) {
                            if (!isAddAutoFooter()) {
                                isAddAutoFooter = true
                                mFragment?.messageAdapter?.addFooterRow(
                                        MessageRow(Event().apply {
                                            this.type = "m.room.ext.chatwith"
                                            this.content = JsonUtils.toJson(Message().apply {
                                                this.body = mRoom.members.filter {
                                                    it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                                                }.first().let { member ->
                                                    "请确认对方是否是${getOrganizationName(member.userId).replace("@", "")}的${
                                                    member.getName(mSession.dataHandler)
                                                    }，聊天超过10条后自动确认"
                                                }
                                            })
                                            this.originServerTs = System.currentTimeMillis()
                                            this.sender = mSession.myUserId
                                            this.roomId = mRoomId
                                            this.mSentState = Event.SentState.SENT
                                            this.createDummyEventId()
                                        }, mRoom.state))
                            }

                            var selfCount = 0
                            var otherCount = 0
                            for (msg in msgs) {
                                // Only messages strictly later than timeline count toward the
                                // second threshold of five each.
                                if (timeline != 0L && msg.event.originServerTs > timeline)
                                    if (msg.event.sender == roomMember.userId) otherCount++ else selfCount++
                                if (selfCount >= 5 && otherCount >= 5) break
                            }

                            Log.d("nell88-2", "nell-twoSelfCount: $selfCount, twoOtherCount: $otherCount")
                            if (selfCount >= 5 && otherCount >= 5) {
                                Log.d("nell88-2", "触发自动确认")
                                RetrofitUtil.apiService()
                                        .authenticationRequest(AuthenticationUserInfo(roomMember.userId, autoPass = true))
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            // A server error also arrives here, as a response that is
                                            // not successful.
                                            if (!it.isSuccessful) return@subscribe
                                            // A successful response removes the footer and stores
                                            // the confirmation time that the deadline check above
                                            // reads.
                                            mFragment?.messageAdapter?.removeAllFooter()

                                            val token = "${mRoomId}_authentication"
                                            getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
                                                    .edit()
                                                    .putLong(token, System.currentTimeMillis())
                                                    .commit()
                                        }, {
                                            (it as java.lang.Throwable).printStackTrace()
                                        })
                            }
                        }
                    }
                    ) {
                    }
        }
    }

    /**
     * Falls back to true when the state has no power levels and to false when the state itself is
     * null.
     */
    fun canSendMessages() = mRoom.state?.run { this.powerLevels?.maySendMessage(mUserId) ?: true }
            ?: false

    fun getMessageSendService(): MessageSendService? {
        return mFragment?.messageSendService
    }

    fun isAddAutoFooter(): Boolean {
        return isAddAutoFooter
    }

    fun isIgnoreTextUpdate(): Boolean {
        return isIgnoreTextUpdate
    }

    /**
     * Resolves a content uri to a file path through the media DATA column; returns an empty string
     * when the query yields no cursor or no row.
     */
    fun getRealPathFromURI(contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(contentUri, proj, null, null, null)
        var result = ""
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                result = cursor.getString(idx)
            }
            cursor.close()
        }
        return result
    }

    fun getRoom(): Room {
        return mRoom
    }

    override val editText: EditText get() {
        return mEditText
    }

    /**
     * Shows the assist bar with the items of the given convo message and sends a read receipt.
     */
    fun notifyAssist(message: ConvoMessage) {
        mAssistRecyclerView.visibility = View.VISIBLE
        mAssistAdapter?.refresh(message)
        mRoom.sendReadReceipt()
    }

    /**
     * Places a fixed convo layout in the keyboard's convo panel and wires the keyboard button to
     * switch between that panel and the soft keyboard.
     */
    fun notifyFixed(message: ConvoMessage, isPopupKeyboard: Boolean) {
        val funcLayout = mKeyBoard.findViewById<FrameLayout>(R.id.func_view_keyboard)
        val messageItemListener = mFragment?.takeIf { it.messageAdapter != null }?.messageAdapter?.mMessageItemListener
        var contentView: View = ConvLayoutInflater(this, message, false, messageItemListener).inflate()

        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // The panel height is the content's natural height capped at 245 dp; e.g. 400 dp of
        // content gets 245 dp inside a ScrollView, while 120 dp stays 120 dp and unwrapped.
        val maxHeight = dip(245)
        val height = Math.min(contentView.measuredHeight, maxHeight)
        if (contentView.measuredHeight > height) {
            val scrollView = ScrollView(this)
            scrollView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scrollView.addView(contentView)
            contentView = scrollView
        }

        funcLayout.removeAllViews()
        funcLayout.addView(contentView)

        mKeyBoard.findViewById<ImageView>(R.id.btn_keyboard).visibility = View.VISIBLE
        mKeyBoard.findViewById<ImageView>(R.id.btn_keyboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If another panel is open or the soft keyboard is up, the convo panel is shown at
                // the computed height; otherwise the soft keyboard returns with its last known
                // height.
                if (mKeyBoard.funcLayout.currentFuncKey != EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD
                    || mKeyBoard.isSoftKeyboardPopped
                ) {
                    mKeyBoard.toggleFuncViewHeight(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD, height)
                } else {
                    EmoticonUtils.show(mEditText)
                    val h: Int = EmoticonUtils.getLastKeyboardHeight(this@RoomActivity)
                    mKeyBoard.onSoftKeyboardHeightChanged(h)
                }
            }
        })

        // Only a popup request opens the panel and sends a read receipt; notifyFixed from
        // onInitialMessagesLoaded passes false.
        if (isPopupKeyboard) {
            mKeyBoard.onSoftKeyboardHeightChanged(height)
            mKeyBoard.showFuncView(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD)
        }

        if (isPopupKeyboard) {
            mRoom.sendReadReceipt()
        }
    }

    fun notifyNotice(msg: ConvoMessage) {
        // The cast throws for a message whose layout is not a simple layout.
        val simpleLayout = msg.layout as ConvSimpleLayout
        val params: SimpleLayoutParams? = simpleLayout.params
        // Expired notices are not shown, but the read receipt is still sent
        if (params?.expiration == null || (params?.expiration ?: 0L) > System.currentTimeMillis()) {
            val tvNotice = findViewById<ConvNotice>(R.id.convNotice)
            // The duration is capped at 3, e.g. 10 becomes 3 and 2 stays 2; warning and error pick
            // their own background colors, other types a light default.
            tvNotice.showNotice(
                message = params?.message!!,
                delay = Math.min(params?.duration!!, 3),
                color = when (params?.type) {
                    "warning" -> Color.parseColor("#FFEBC4")
                    "error" -> Color.parseColor("#FFDFE0")
                    else -> Color.parseColor("#FAFAFA")
                }
            )
        }
        mRoom.sendReadReceipt()
    }

    /**
     * Runs when returning from a shared-element screen: a RESULT_OK with a non-empty event id
     * postpones the enter transition and passes the id to the fragment.
     */
    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        if (resultCode != RESULT_OK) return
        if (data != null) {
            val eventId = data.getStringExtra("eventId")
            if (eventId.isNullOrEmpty()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                postponeEnterTransition()
            }
            mFragment?.onActivityReenter(eventId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        // Every successful picker result passes through the single-chat statement check, so a
        // statement can be sent before the media or message.
        sendSingleChatMessage { sendNonTextMessage(data, requestCode) }
    }

    /**
     * Only rows added at the end update scrolling and the unread count, and each such row re-runs
     * the auto-confirmation check with its server request.
     */
    fun onAddMessageRow(row: MessageRow, isEnd: Boolean) {
        val rows = mFragment?.messageAdapter?.getMessageRows()
        Log.d("devlog-666-2","rows.size: ${rows?.size}")
        Log.d("devlog-666-1", "onAddMessageRow:${row.event.content}, isEnd: $isEnd")
        if (isEnd) {
            showMessageRow(row, isEnd)
            addAutoFooter()
        }
    }

    /**
     * Updates the toolbar earpiece mark for the new mode and, while voice is playing, shows the
     * tip for that mode.
     */
    fun onAudioPlayModeChanged(isEarpiece: Boolean, isPlayVoice: Boolean) {
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (isEarpiece) ContextCompat.getDrawable(
                    this@RoomActivity,
                    R.drawable.sdk_voice_ic_mark_earpiece
                ) else null,
                null
            )
        }
        if (isPlayVoice) {
            changeAudioPlayingTipVisibility(true, isEarpiece)
        }
    }

    fun onAudioStartPlay(isEarpiece: Boolean) {
        changeAudioPlayingTipVisibility(true, isEarpiece)
    }

    /**
     * Back first leaves message multi-select mode; otherwise, when this activity is the only one
     * in its task, it finishes and opens the home screen instead of leaving the app.
     */
    override fun onBackPressed() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfo = activityManager.getRunningTasks(1)
        val topMostActivity = runningTaskInfo[0]
        // 优先退出多选模式
        val messageAdapter = mFragment?.messageAdapter
        if (messageAdapter != null && messageAdapter.isSelectMode()) {
            messageAdapter.setSelectMode(false)
            return
        }
        if (topMostActivity.numActivities < 2) {
            finish()
            startActivity(AppUtils.getHomeIntent(this))
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The init steps run in this order because each reads what the previous set: the session and
     * room, views, watermark, keyboard, assist bar, fragment (which adds the watermark), media
     * sender (needs the fragment) and read marker (needs both).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSoftInput()
        setContentView(R.layout.activity_room)

        if (!initSession()) {
            Toast.makeText(this, "房间不存在", Toast.LENGTH_SHORT).show()
            finish()
        } else {

            initView()

            initWaterMark()

            initKeyBoard()

            initAssistView()

            initMessageFragment()

            initMediaSender(savedInstanceState)

            initReadMarker()

            mRoom.addEventListener(mRoomEventListener)

            // The caller can ask for the soft keyboard to open at once.
            if (intent?.getBooleanExtra("isAutoKeyPopUp", false) == true) {
                EmoticonUtils.show(mEditText)
            }

            val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            val feature: FinoFeature = finoLicenseService.getFeature()
            if (feature.isSwan) {
                locate()
                SensitiveWordUtils.init(ServiceFactory.getInstance().options.appType)
            }

            prepareTransitions()

            // Single chats check identity, make the verified badge tappable for details and show
            // the other member's online state.
            if (mRoom.roomType == context.getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) {
                fetchIdentity()
                findViewById<TextView>(R.id.user_verified).enlargeTouchArea()
                findViewById<TextView>(R.id.user_verified).setOnClickListener {
                    fetchIdentity(true)
                }

                singleMember = mRoom.members.firstOrNull { it.userId != ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId }

                singleMember?.apply {
                    val myUser = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.store?.getUser(userId)
                    // 设置单聊聊天位
                    updateSingleChatOnlineUI(myUser?.presence)

                    // The online subtitle is hidden for user ids containing "-bot".
                    val visibility = if (myUser?.user_id?.contains("-bot") == true) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    findViewById<LinearLayout>(R.id.llTitltSub).visibility = visibility

                }
            }

            // A non-blank js_message prefills the input; this passes through the text-change
            // stream, so it is also saved as the draft.
            intent.getStringExtra("js_message")?.let {
                if (it.isBlank()) return@let
                mEditText.setText(it)
            }

            // The unread count of other rooms is shown as "(n)" and hidden at 0; the listener is
            // removed in onDestroy.
            mBadgeListener = object : IBadgeManager.OnBadgeCountUpdateListener {
                override fun onBadgeCountUpdate(badgeManager: IBadgeManager) {
                    val count = badgeManager.getUnReadMessageCount()
                    findViewById<TextView>(R.id.tvUnReadCount).text = "(" + count + ")"
                    findViewById<TextView>(R.id.tvUnReadCount).visibility = if (count > 0) View.VISIBLE else View.GONE
                }
            }
            FinoChatClient.getInstance().getBadgeManager().addBadgeCountUpdateListener(mBadgeListener!!)
        }

    }

    /**
     * Hides the settings item for the retail swan app, when room settings are disabled, in bot
     * customer-service rooms and in swan FinoTeam rooms; kick and join events later toggle the
     * same item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        mMenuItem = menu.findItem(R.id.room_setting)
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        if (licenseService.feature.isSwan()
            && ServiceFactory.getInstance().options.appType == AppType.RETAIL.value
        ) {
            mMenuItem?.isVisible = false
            return super.onCreateOptionsMenu(menu)
        }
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

    /**
     * The leave signal is sent only if an enter was sent, and the listener is removed only when
     * the room was set, since a failed initSession leaves it unset.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isEntered) {
            mFragment?.messageSendService?.sendLeaveRoom()
        }
        mFragment?.messageSendService?.notifyTypingEvents(false)
        if (::mRoom.isInitialized) {
            mRoom.removeEventListener(mRoomEventListener)
        }

        mVectorOngoingConferenceCallView?.setCallClickListener(null)

        mLocationClient?.onDestroy()
        mLocationClient = null

        mBadgeListener?.run {
            FinoChatClient.getInstance().badgeManager
                .removeBadgeCountUpdateListener(this)
        }

    }

    override fun onEventSend(event: Event) {
        if (!FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()) {
            return
        }
        if (ServiceFactory.getInstance().options.appType != AppType.RETAIL.value) {
            return
        }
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

    /**
     * After the first page loads: decides whether to stay locked to the bottom, records the latest
     * displayed event, restores the last fixed convo panel, sends a carried message, places a
     * pending divider and re-runs the auto-confirmation check.
     */
    override fun onInitialMessagesLoaded() {
        mReadMarkerManager?.onInitialMessagesLoaded()
        mLockScrollBottom = mFragment?.eventTimeLine?.isLiveTimeline == true
        onLatestEventDisplay(mFragment?.eventTimeLine?.isLiveTimeline == true)
        // Looks at up to 30 earlier stored events; findLast picks the most recent fixed convo
        // message among them.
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
        fixedMessage?.let {
            notifyFixed(it, false)
        }

        // A carried question from the intent becomes either a plain text message or a message
        // parsed from JSON, depending on isFormDispatch.
        val qMessage = when {
            question != null -> {
                if (isFormDispatch) {
                    Message().apply {
                        body = question
                        msgtype = Message.MSGTYPE_TEXT
                        extra = mapOf("isFromDispatch" to true)
                    }
                } else {
                    JsonUtils.toMessage(gson.fromJson(question, JsonElement::class.java))
                }
            }
            else -> null
        }

        qMessage?.let {
            isMessageCarried = true
            mFragment?.messageSendService?.send(it)
        } ?: run {
            isMessageCarried = false
        }

        // The divider is inserted only once the row of mEventId is present; if it is not found, it
        // stays pending for a later load.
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
     * Acts only on a change of the at-bottom state, or on the first call; reaching the bottom
     * records the last adapter item as the latest displayed event and sends a receipt.
     */
    override fun onLatestEventDisplay(isLatest: Boolean) {
        if (mIsScrolledToBottom == null || isLatest != mIsScrolledToBottom) {
            if (isLatest) {
                val latestDisplay =
                    if (mFragment?.messageAdapter?.getItemCount() ?: 0 > 0) mFragment?.getEvent(
                        (mFragment?.messageAdapter?.getItemCount() ?: 0) - 1
                    ) else null
                mLatestDisplayedEvent = latestDisplay
                mRoom.sendReadReceipt()
                // Only the bottom "new" badge is hidden here; the read-marker banner from
                // initReadMarker has no tag and stays.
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

    /**
     * A touch on the list collapses the keyboard panels and hides every input prompt.
     */
    override fun onListTouch(event: MotionEvent) {
        mKeyBoard.reset()
        mPromptManager.hideAllPrompt()
    }

    /**
     * A new intent for another room, or with an event id, recreates the screen; the same room
     * without an event keeps the current state, although the intent is replaced.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val roomId = intent.getStringExtra("roomId")
        if (roomId != mRoomId
            || intent.getStringExtra("eventId") != null
        ) {
            recreate()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.room_setting -> {
                // Direct rooms open the private detail screen, other rooms the group detail
                // screen.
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

    /**
     * Undoes the onResume registrations: the viewed-room tracker, typing notification, screenshot
     * observer and soft keyboard; the orientation lock is released except on API 26.
     */
    override fun onPause() {
        super.onPause()
        ViewedRoomTracker.getInstance().viewedRoomId = null
        ViewedRoomTracker.getInstance().matrixId = null
        mRoomTypingHelper.cancelTypingNotification()
        mVectorOngoingConferenceCallView?.onActivityPause();
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isTakeScreen()) {
            contentResolver.unregisterContentObserver(mScreenShotObserver)
        }
        sj.keyboard.utils.EmoticonsKeyboardUtils.closeSoftKeyboard(this)
        isResume = false
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }



    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mRoomMediasSender.onRestoreInstanceState(savedInstanceState)
        // A saved row position is used only when it belongs to the same room.
        if (mRoomId == savedInstanceState.getString("roomId")) {
            mScrollToIndex = savedInstanceState.getInt("FIRST_VISIBLE_ROW", -1)
        }
    }

    /**
     * Checks the room is still usable, restores the draft, clears notifications, sends a receipt,
     * refreshes the list and registers the per-visit observers; a room the user left or that no
     * longer exists finishes the screen.
     */
    override fun onResume() {
        Log.d("mukui888", "onResume()")
        super.onResume()

        isResume = true

        ViewedRoomTracker.getInstance().setMatrixId(mUserId)
        ViewedRoomTracker.getInstance().setViewedRoomId(mRoomId)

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
        val oldStr = mLatestChatMessageCache.getLatestText(this, mRoomId)
        val newStr = mEditText.text.toString()
        if (oldStr != newStr) {
            // Both ignore flags are raised around the rewrite so neither the draft stream nor
            // UrlHelper reacts; clearing then appending puts the cursor at the end of the draft.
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

        // The restore is done once; a saved position of 0 is not restored.
        if (mScrollToIndex > 0) {
            mFragment!!.scrollToIndexWhenLoaded(mScrollToIndex)
            mScrollToIndex = -1
        }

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
            // registerTime lets the observer tell screenshots taken after registration apart from
            // older images.
            mScreenShotObserver.registerTime = System.currentTimeMillis()
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mScreenShotObserver)
        }

        // The enter signal and typing events are sent only on the first resume of this instance.
        if (!isEntered) {
            mFragment?.messageSendService?.sendEnterRoom()
            mFragment?.messageSendService?.notifyTypingEvents(true)
            isEntered = true
            StatisticsManager.onEvent("done", "msg_list_enterroom", "id" to mRoomId)
        }

        mVectorOngoingConferenceCallView?.onActivityResume()

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Saves the pending media and the first visible row; onRestoreInstanceState uses the room id
     * to discard a position from another room.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        mRoomMediasSender.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putInt("FIRST_VISIBLE_ROW", mFragment!!.messageListLayoutManager.findFirstVisibleItemPosition())
        savedInstanceState.putString("roomId", mRoomId)
    }

    /**
     * lastVisibleItemIndex is one past the last visible row; e.g. first 10, 8 visible and 18 total
     * give 18, which equals the total, so the bottom is reached, and 18 > 15 keeps the list
     * locked.
     */
    override fun onScroll(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val lastVisibleItemIndex = firstVisibleItem + visibleItemCount
        val event = mFragment!!.getEvent(lastVisibleItemIndex - 1)
        if (lastVisibleItemIndex == totalItemCount) {
            mLatestDisplayedEvent = event
            sendReadReceipt()
            val eventTimeLine = mFragment?.eventTimeLine
            // isLive is true when the fragment's timeline is not the live one; such a timeline
            // that has reached the server's forward end is replaced by a live list.
            val isLive = eventTimeLine != null && !eventTimeLine.isLiveTimeline()
            if (isLive && eventTimeLine!!.hasReachedHomeServerForwardsPaginationEnd()) {
                resetToLiveRoom()
            }
        }

        mLockScrollBottom = lastVisibleItemIndex > (totalItemCount - 3)
    }

    override fun onStop() {
        super.onStop()
        mKeyBoard.onStop()

    }

    /**
     * Refreshes the verified badge from the flag that fetchIdentity stored on the room.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (mRoom.roomType == context.getString(SdkR.string.fc_chat)) {
            val authIcon = findViewById<TextView>(com.syvonix.finochatmessage.R.id.user_verified)
            authIcon.visibility = if (mRoom.getUserAuthenticated()) View.VISIBLE else View.GONE
        }

    }

    /**
     * pos must be 0 (back pagination) or 1 (forward pagination), matching the array built in
     * initView.
     */
    override fun refreshLoadStatus(pos: Int, visible: Boolean) {
        loadingViews?.get(pos)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Sends a login invitation card with the swan native login action; the link is empty when no
     * invite callback parameters exist.
     */
    fun sendInviteLoginMessage() {
        val callbackParams = ServiceFactory.getInstance().getOptions().swan.inviteCallback.params()
        val description = mUrlHelper.getDescription()
        mFragment!!.messageSendService.sendUrlActionMessage("登录邀请",
                "欢迎登录资金账户",
                description,
                "登录邀请",
                callbackParams?.loginUrl ?: "",
                "${ServiceFactory.getInstance().getOptions().getApiURLTrimmed()}/statics/images/turkey_bubble_ico_login.png",
                "", UrlInfo.ACTION_SWAN_NATIVE_LOGIN)
    }

    /**
     * Sends an account-opening invitation card; the link is empty when no invite callback
     * parameters exist.
     */
    fun sendInviteOpenAccount() {
        val callbackParams = ServiceFactory.getInstance().getOptions().swan.inviteCallback.params()
        val accountUrl = callbackParams?.openAccountUrl ?: ""
        val description = mUrlHelper.getDescription()
        mFragment!!.messageSendService.sendUrlActionMessage("开户邀请",
                "开户邀请",
                description,
                "开户邀请",
                accountUrl,
                "${ServiceFactory.getInstance().getOptions().getApiURLTrimmed()}/statics/images/turkey_bubble_ico_account.png",
                "", "swan.native.open_account")
    }

    /**
     * Sends the input text with remind and channel signals; null or empty text sends nothing, and
     * fcid, when given, goes into the extra content map.
     */
    fun sendMessage(
            message: String?,
            formattedBody: String? = null,
            format: String? = null,
            fcid: String? = null
    ) {
        if (message.isNullOrEmpty()) {
            return
        }
        val content = HashMap<String, String>()
        if (fcid != null) {
            content.put("fcid", fcid)
        }
        var messageSend = message
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()) {
            // With compliance on and a sensitive word found, dispatch rooms record the original
            // text, and the staff app always masks it while the retail app masks it only for
            // account level below 2; e.g. level 1 masks, level 2 or an unknown level does not.
            if (ComplianceHelper.isOpen() && SensitiveWordUtils.hasSensitiveWord(message)) {
                if (mRoom.roomTopicProperty.custService?.type == "dispatch") {
                    content["sensitiveOriginalText"] = message!!
                    if (ServiceFactory.getInstance().options!!.appType == AppType.STAFF.value) {
                        messageSend = SensitiveWordUtils.replaceSensitiveWord(message, "****")
                    } else if (ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value) {
                        if (RetailAccountHelper.accountLevel != null && RetailAccountHelper.accountLevel!! < 2) {
                            messageSend = SensitiveWordUtils.replaceSensitiveWord(message, "****")
                        }
                    }

                }
                //发消息提示，合规审计系统已经开启
                if (ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value) {
                    ComplianceHelper.sendComplianceSystemNotice(mRoom)
                }
            }
        }
        val signals = ArrayList<Signal>()
        // Signals are computed from the text that is actually sent, so masked text gets matching
        // positions; the remind helper is cleared right after.
        signals.addAll(mRemindHelper.getRemindSignals(messageSend))
        signals.addAll(mChannelHelper.getSignals(messageSend))
        mRemindHelper.clear()
        mFragment?.messageSendService?.sendTextMessage(
                messageSend,
                formattedBody,
                format,
                signals,
                if (content.keys.isEmpty()) null else content
        )

    }

    /**
     * Sends the risk-disclosure signing card; its image and link use the untrimmed API URL.
     */
    fun sendSignMessage() {
        val descriptionText = mUrlHelper.description
        val riskImageUrl = ServiceFactory.getInstance().options!!.apiURL + "/statics/images/risk.png"
        val confirmationUrl = ServiceFactory.getInstance().options!!.apiURL + "/statics/confirmation/"
        mFragment!!.messageSendService?.sendUrlActionMessage(
            "签署风险揭示书",
            "签署风险揭示书",
            descriptionText,
            "签署风险揭示书",
            confirmationUrl,
            riskImageUrl,
            "",
            "swan.native.sign"
        )
    }

    override fun onNewEvent(event: Event) {

    }

    override fun onScrollStateChanged(newState: Int) {

    }

    /**
     * Sets the title from the remark name if one exists, or else from the room display name, then
     * sets the external mark; scene is 2 for retail dispatch rooms and 1 otherwise.
     */
    fun setTitle() {

        val scene = when {
            ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value -> {
                if (mRoom.roomTopicProperty.custService?.type == "dispatch") {
                    2
                } else {
                    1
                }
            }
            else -> 1
        }

        // The window title is emptied because the layout's tvTitle view shows the name.
        title = ""
        // A non-empty name from getRemarkName takes priority over the room display name.
        if (this.getRemarkName(this,this.mRoom)!="") {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = this.getRemarkName(this,this.mRoom)
        } else {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = RoomUtils.getRoomDisplayName(this, mSession, mRoom, scene)
        }
        // Direct rooms mark the other user through externalMark; federated groups that are not
        // channels get the external remark outside swan, and other rooms get no mark.
        if (mIsDirect) {
            val state = mRoom.state
            val otherUserId = RoomUtils.getDirectChatUserId(state, mSession.myUserId)
            externalMark(findViewById<TextView>(R.id.externalTitle), otherUserId)
        } else {
            val state = mRoom.state
            if (state.federate && !state.isChannel && !FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()) {
                findViewById<TextView>(R.id.externalTitle).setText(R.string.sdk_common_external_remark)
            } else
                findViewById<TextView>(R.id.externalTitle).setText("")
        }
        // The mark shows only when it has text and the room type is not the group type.
        findViewById<TextView>(R.id.externalTitle).visibility =
                if (findViewById<TextView>(R.id.externalTitle).text != "" && mRoom.roomType != context.getString(com.syvonix.finochat.sdkcommon.R.string.fc_group)
                ) View.VISIBLE else View.GONE
    }

    /**
     * Hides or shows the input container and its divider together; hiding also resets the keyboard
     * so no panel stays open.
     */
    fun toggleInput(isShow: Boolean) {
        mKeyBoard.findViewById<RelativeLayout>(R.id.rl_container).visibility =
                if (isShow) View.VISIBLE else View.GONE
        mKeyBoard.findViewById<View>(R.id.div2).visibility =
                if (isShow) View.VISIBLE else View.GONE
        if (!isShow) {
            mKeyBoard.reset()
        }
    }
}
