/*
 * Shows the detail screen for one chat room or channel, identified by an intent extra, and lets
 * the user favourite, mute, rename, manage members, archive, unarchive or leave it. onCreate calls
 * initSession first, which checks the id and the room, registers a room event listener and a rules
 * listener, and finishes the activity when either check fails. It then builds the views and runs
 * the refresh methods. Those refresh methods read the room state fresh on every call, so the event
 * listener simply reruns them when live events, joins, leaves or kicks arrive. Destructive actions
 * go through PromptDialogFragment confirmations whose callbacks lead to leaveRoomAction, the
 * archive callbacks or the ownership transfer screen, and onDestroy removes both listeners.
 */
package com.syvonix.finochatmessage.detail.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.components.widget.TextItemView
import com.syvonix.finochat.components.widget.TextSwitchView
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.MediaViewerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailGroupAvatarsAdapter
import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomTopic
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.adminName
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.repository.matrix.roomType
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.adapter.RoomMenuAdapter
import com.syvonix.finochatmessage.detail.model.RoomMenu
import com.syvonix.finochatmessage.search.view.SearchActivity
import com.jakewharton.rxbinding2.view.RxView
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import io.reactivex.Single
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember

/**
 * Lint's ignored-result check is suppressed because many subscribe calls drop their Disposable;
 * the click streams composed with bindToLifecycle end with the activity lifecycle.
 */
@SuppressLint("CheckResult")
class RoomDetailActivity : BaseActivity() {

    /**
     * Read once when the activity is constructed and force-unwrapped, so construction throws if
     * there is no current session.
     */
    internal val mSession = ServiceFactory.getInstance().sessionManager.currentSession!!
    /**
     * Resolved on first access without synchronization, which is fine because it is only touched
     * on the main thread here. It can be null when the id is unknown, and initSession compares it
     * with null before any view code uses it.
     */
    internal val mRoom by lazy(LazyThreadSafetyMode.NONE) { mSession.dataHandler.getRoom(mRoomId) }
    internal val mRulesManager by lazy(LazyThreadSafetyMode.NONE) { mSession.dataHandler.bingRulesManager }

    /**
     * The user's own id, used for the invite power check and passed to the rename screen.
     */
    private val mMyUserId = mSession.myUserId!!

    /**
     * start() already refuses null or blank ids, but initSession checks again for launches that
     * bypass start.
     */
    internal val mRoomId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_ROOM_ID)
    }
    /**
     * Backs the horizontal row of member avatars; the 40 is passed to the adapter unchanged.
     */
    private val mAdapter: RoomDetailGroupAvatarsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        RoomDetailGroupAvatarsAdapter(this, 40)
    }

    /**
     * Receives this activity; it is registered with the rules manager in initSession and removed
     * in onDestroy.
     */
    private val mRulesListener = MuteRulesListener(this)

    /**
     * Each handler reruns the refresh methods because they read the room state afresh instead of
     * caching it, so redrawing everything is how changes reach the screen.
     */
    private val mEventListener = object : MXEventListener() {
        override fun onLeaveRoom(roomId: String?) {
            adminFunction()
            refreshName()
            refreshAvatar()
            refreshChannel()
            refreshMembersAvatar()
            val btnDeleteExit = findViewById<Button>(R.id.delete_exit)
            // After leaving, the delete/exit button is hidden, because there is nothing left to
            // exit.
            btnDeleteExit.visibility = View.GONE
        }

        override fun onJoinRoom(roomId: String?) {
            adminFunction()
            refreshName()
            refreshAvatar()
            refreshChannel()
            refreshMembersAvatar()
            val btnDeleteExit = findViewById<Button>(R.id.delete_exit)
            // After joining, the delete/exit button is shown again.
            btnDeleteExit.visibility = View.VISIBLE
        }
        override fun onLiveEvent(event: Event, roomState: RoomState) {
            // Ignores live events from other rooms.
            if (roomState.roomId != mRoomId) {
                return
            }
            when (event.type) {
                // A power-level change can make the user an admin or take that away, so every view
                // that depends on isAdmin is redrawn.
                Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS -> {
                    adminFunction()
                    refreshName()
                    refreshAvatar()
                    refreshChannel()
                    refreshMembersAvatar()
                }
                Event.EVENT_TYPE_STATE_ROOM_MEMBER -> {
                    adminFunction()
                    refreshName()
                    refreshAvatar()
                    refreshMembersAvatar()
                    // This reads the current active members after the membership change.
                    val activeMembers = mRoom.getActiveMembers()
                    // Once the user has started leaving (mRootLeavingRoom is true) and only one
                    // active member remains, the leave is completed and the screen closes. For
                    // example, with two members where the other one leaves, the size drops to 1
                    // and this branch runs.
                    if (mRootLeavingRoom && activeMembers.size == 1) {
                        leaveRoomAction()
                        finish()
                    }
                }
                Event.EVENT_TYPE_STATE_ROOM_NAME -> refreshName()
                "m.room.archive" -> {
                    refreshName()
                    refreshChannel()
                }
            }
        }

        override fun onRoomKick(roomId: String?) {
            adminFunction()
            refreshName()
            refreshAvatar()
            refreshChannel()
            refreshMembersAvatar()
            val btnDeleteExit = findViewById<Button>(R.id.delete_exit)
            // A kick is handled the same way as a leave, including hiding the delete/exit button.
            btnDeleteExit.visibility = View.GONE
        }

        override fun onRoomTagEvent(roomId: String) {
            // Tag changes, such as the favourite tag, resync the favourite switch.
            refreshFavouriteSwitch()
        }
    }

    @Volatile
    internal var mRootLeavingRoom: Boolean = false
    internal var skipMutedResponse: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSession()
        // initSession may have called finish(). Every later step reads mRoom as non-null and looks
        // up views, so it must not run in that case.
        if (isFinishing) return
        setContentView(R.layout.activity_room_detail_group)
        initCommonView()
        setTitle(R.string.chat_information)
        initGroupViews()
        initChannel()
        // The initial mute state is set before setSwitchListener attaches the mute listener.
        refreshMuteSwitch()
        setSwitchListener()
        // setMembersButton sets the add button's visibility before refreshMembersAvatar runs.
        // takeMembers reads that visibility, along with the remove button's visibility set by
        // adminFunction, to decide how many avatars fit.
        setMembersButton()
        refreshAvatar()
        refreshMembersAvatar()
        refreshName()
        refreshExtMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        // These calls undo the registrations in initSession. The null-safe calls cover the case
        // where the room lookup returned null and onCreate finished early.
        mRoom?.removeEventListener(mEventListener)
        mRulesManager?.removeBingRulesUpdateListener(mRulesListener)
    }

    private fun initChannel() {
        // Non-channel rooms are left alone here.
        if (!mRoom.state.isChannel) return
        findViewById<Button>(R.id.delete_exit).visibility = View.VISIBLE
        // Sets the archive-dependent label and colour of the button that was just shown.
        refreshChannel()
    }

    private fun initCommonView() {
        // 初始化收藏按钮状态
        refreshFavouriteSwitch()
        // init toolbar
        val toolbar = findViewById<Toolbar>(R.id.room_detail_toolbar)
        // The toolbar title is the room type text followed by the details string; initGroupViews
        // uses the same prefix.
        initToolBar(toolbar, mRoom.roomType + getString(R.string.fc_details))
        // 判断是否是私聊
        if (mRoom.state.is_direct) {
            // For direct chats, isBot is called with the other user's id, but only when one is
            // found.
            val directUserId = mRoom.getDirectUserId()
            directUserId?.let {
                isBot(directUserId)
            }
        }
        val rpTextItemView = findViewById<TextItemView>(R.id.report)
        // The report item starts hidden; its click listener below builds the report page address
        // when it is tapped.
        rpTextItemView.visibility = View.GONE
        // 设置举报回调事件
        findViewById<TextItemView>(R.id.report).setOnClickListener {
            // 初始化
            val roomName = RoomUtils.getRoomDisplayName(this, mSession, mRoom)
            val roomId = mRoomId
            // The type label is chosen in this order: direct first, then secret, then channelType
            // NONE, then SHARE, then PUBLIC, and any other channel type takes the last label. For
            // example, a non-direct, non-secret room with channelType PRIVATE ends in the last
            // else.
            val type: String
            // 判断房间类型
            if (mRoom.state.is_direct) {
                // 单聊
                type = "私聊房间"
            } else if (mRoom.state.is_secret) {
                // 秘密群聊
                type = "保密群聊"
            } else {
                if (mRoom.channelType == ChannelType.NONE) {
                    // 普通群聊
                    type = "普通群聊"
                } else {
                    if (mRoom.channelType == ChannelType.SHARE) {
                        // 共享频道
                        type = "共享频道"
                    } else {
                        // 公开频道
                        type = if (mRoom.channelType == ChannelType.PUBLIC) "公开频道" else "私密频道"
                    }
                }
            }
            // The report path is appended to the trimmed API host. It carries the user id, an
            // empty reported user id, the room id, the room name and the type label.
            val host = ServiceFactory.getInstance().options.apiURLTrimmed
            val reportUrl = String.format(
                "/complaint/report/h5/#/report?userId=%s&reportedUserId=%s&id=%s&name=%s&type=%s",
                mSession.myUserId,
                "",
                roomId,
                URLEncoder.encode(roomName, "utf-8"),
                type
            )
            WebViewActivity.start(this, host + reportUrl)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initGroupViews() {
        val nameView = findViewById<TextItemView>(R.id.room_detail_name)
        // Every title on this screen is prefixed with the room type text, so the same layout
        // serves both groups and channels.
        nameView.title = mRoom.roomType + getString(R.string.fc_name)
        findViewById<TextItemView>(R.id.group_management).title = mRoom.roomType + getString(R.string.fc_administration)
        findViewById<TextView>(R.id.group_member_hook).text =
            mRoom.roomType + getString(R.string.fino_message_search_group_member)
        findViewById<TextItemView>(R.id.group_qrcode).title = mRoom.roomType + getString(R.string.qr_code)
        // The QR code row's container is only made visible for channels.
        if (mRoom.state.isChannel) {
            findViewById<FrameLayout>(R.id.group_qrcode_container).visibility = View.VISIBLE
        }
        initMenu()

        // 显示删除并退出按钮
        findViewById<Button>(R.id.delete_exit).visibility = View.VISIBLE

        // 客服频道
        val topic = RoomTopic(mRoom.topic)
        // When the topic has a customer service entry, the delete/exit button shown just above is
        // hidden again.
        if (topic.custService != null) {
            findViewById<Button>(R.id.delete_exit).visibility = View.GONE
        }

        // Sets the admin-only rows and the remove button's visibility, which takeMembers later
        // reads.
        adminFunction()
        initRoomMembersList()
    }

    /**
     * Builds a four-column grid of shortcuts. The notice entry is always added; file search is
     * added when the licence has the net-disk feature; the share entry is added for SHARE channels
     * when the app config enables it; and group operations is added when the licence allows it.
     */
    private fun initMenu() {
        val adapter = RoomMenuAdapter(this)
        findViewById<RecyclerView>(R.id.menuContainer).adapter = adapter
        findViewById<RecyclerView>(R.id.menuContainer).layoutManager = GridLayoutManager(this, 4)
        adapter.add(RoomMenu(getString(R.string.message_notice), R.drawable.sdk_group_detail_bulletin) {
            onRoomNoticeContainerClicked()
        })

        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        if (licenseService.feature.isNetDisk()) {
            adapter.add(
                RoomMenu(
                    getString(R.string.message_file),
                    R.drawable.sdk_group_detail_file
                ) {
                    SearchActivity.start(this, mRoomId, false, "file")
                }
            )
        }

        if (mRoom.channelType == ChannelType.SHARE) {
            if (ServiceFactory.getInstance().options.appConfig.channel.channelWechatQrCode) {
                adapter.add(RoomMenu("分享到微信", R.drawable.cs_ic_wechat) {
                    // When navigation yields null, the apply block is skipped and the tap does
                    // nothing.
                    val shareApi = ARouter.getInstance().navigation(WechatShareApi::class.java)
                    shareApi?.apply {
                        shareRoomToWeChat(
                            activity = this@RoomDetailActivity,
                            roomId = mRoomId,
                            roomName = mRoom.state.name,
                            userId = mSession.myUserId,
                            userName = mSession.myUser.displayname,
                            accessToken = mSession.credentials.accessToken,
                            authorization = mSession.credentials.authorization,
                            env = "release"
                            )
                    }
                })
            }
        }
        val licenseService2 = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        if (licenseService2.feature.isGroupOperation()) {
            adapter.add(
                RoomMenu("群运营", R.drawable.sdk_group_detail_file) {
                    // The page address is the base URL, then the room id, then "/overview".
                    WebViewActivity.start(this, GROUP_OPERATIONS_URL + mRoomId + "/overview")
                }
            )
        }
        // The adapter is notified once, after all conditional entries have been added.
        adapter.notifyDataSetChanged()
    }

    private fun initRoomMembersList() {
        findViewById<TextView>(R.id.room_member_num).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.room_avatars_container).visibility = View.VISIBLE

        // A horizontal layout keeps the avatars in a single row, which takeMembers sizes to the
        // screen width.
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        findViewById<RecyclerView>(R.id.room_detail_avatars_list).layoutManager = layoutManager
        mAdapter.onItemClickListener = object : RoomDetailGroupAvatarsAdapter.OnItemClickListener {
            // Any avatar opens the full member list in mode 1; the tapped item and its position
            // are ignored.
            override fun onItemClick(itemData: String?, position: Int) {
                RoomMembersActivity.start(this@RoomDetailActivity, mRoomId, 1)
            }
        }
        findViewById<RecyclerView>(R.id.room_detail_avatars_list).adapter = mAdapter

        findViewById<LinearLayout>(R.id.room_avatars_container).setOnClickListener {
            RoomMembersActivity.start(this, mRoomId, 1)
        }
    }

    private fun initSession() {
        // The id is checked first, so the lazy room lookup never runs with an empty id. Either
        // failure shows a long toast and finishes the activity.
        if (TextUtils.isEmpty(mRoomId)) {
            Log.e(LOG_TAG, "Null roomId...")
            Toast.makeText(this, "房间ID为空", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (mRoom == null) {
            Log.e(LOG_TAG, "Null room...")
            Toast.makeText(this, "房间为空", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Listeners are registered only after the room is known to exist; onDestroy removes them.
        mRoom.addEventListener(mEventListener)
        mRulesManager?.addBingRulesUpdateListener(mRulesListener)
    }

    private fun getRoomMemberSize(): Int {
        // Returns 0 when the room or its member collection is null.
        return mRoom?.getActiveMembers()?.size ?: 0
    }

    private fun archiveChannel() {
        // The dialog reads its title, message and confirm label from these keys. The same bundle
        // is also handed to the close callback.
        val bundle = Bundle()
        bundle.putString(
            "ARG_KEY_TITLE",
            "是否归档该频道"
        )
        bundle.putString(
            "ARG_KEY_MESSAGE",
            "你将无法在列表中看到本频道，但可以继续搜索到该频道和会话"
        )
        bundle.putString(
            "ARG_KEY_CONFIRM",
            getString(R.string.confirm)
        )
        val archiveChannelDialogFragment = PromptDialogFragment()
        archiveChannelDialogFragment.arguments = bundle
        archiveChannelDialogFragment.setEventCallback(ArchiveChannelCloseCallback(this, bundle))
        archiveChannelDialogFragment.show(supportFragmentManager, "ArchiveChannelDialogFragment")
    }

    private fun unarchiveChannel() {
        // This dialog uses the same keys as archiveChannel, plus a cancel label.
        val bundle = Bundle()
        bundle.putString(
            "ARG_KEY_TITLE",
            "确认取消归档?"
        )
        bundle.putString(
            "ARG_KEY_MESSAGE",
            "频道恢复后，该频道变回普通频道"
        )
        bundle.putString(
            "ARG_KEY_CONFIRM",
            "确定"
        )
        bundle.putString(
            "ARG_KEY_CANCEL",
            "不了"
        )
        val unarchiveChannelDialogFragment = PromptDialogFragment()
        unarchiveChannelDialogFragment.arguments = bundle
        unarchiveChannelDialogFragment.setEventCallback(UnarchiveChannelCallback(this, bundle))
        unarchiveChannelDialogFragment.show(supportFragmentManager, "UnarchiveChannelDialogFragment")
    }

    private fun leaveRoomAction() {
        val callsManager = ServiceFactory.getInstance().callsManager
        // The calls manager is told first, when it exists. The rest of the leave then runs in
        // LeaveRoomTimerConsumer 500 ms later.
        callsManager?.onPreparingToLeaveRoom(mRoomId)
        // Single.timer emits once, on RxJava's computation scheduler by default; errors go to
        // LeaveRoomErrorConsumer.
        Single.timer(500L, TimeUnit.MILLISECONDS)
            .subscribe(LeaveRoomTimerConsumer(this), LeaveRoomErrorConsumer)
    }

    private fun onRoomNoticeContainerClicked() {
        // Admins always open the notice screen. Other users open it only when the topic is
        // non-empty and otherwise get a short toast.
        if (isAdmin()) {
            RoomNoticeActivity.start(this, mRoomId)
        } else {
            if (TextUtils.isEmpty(RoomUtils.getRoomTopic(mRoom))) {
                Toast.makeText(
                    this,
                    getString(R.string.no_announcement),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                RoomNoticeActivity.start(this, mRoomId)
            }

        }
    }

    private fun promptExitRoom() {
        val promptDialogFragment = PromptDialogFragment()
        val arguments = Bundle()
        // The title is the sign-out string followed by the room type text. Confirming leaves the
        // room; cancelling does nothing.
        arguments.putString("ARG_KEY_TITLE", "${getString(R.string.sign_out)}${mRoom.roomType}")
        arguments.putString(
            "ARG_KEY_MESSAGE",
            getString(R.string.no_messages_will_be_received_after_exiting)
        )
        promptDialogFragment.arguments = arguments
        promptDialogFragment.setEventCallback(object : PromptDialogFragment.EventCallback {
            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    leaveRoomAction()
                }
            }
        })
        promptDialogFragment.show(supportFragmentManager, "PromptDialogFragment")
    }

    private fun promptTransferRoomOwner() {
        val promptDialogFragment = PromptDialogFragment()
        val arguments = Bundle()
        arguments.putString(
            "ARG_KEY_TITLE",
            getString(R.string.sign_out_room, mRoom.roomType)
        )
        arguments.putString(
            "ARG_KEY_MESSAGE",
            getString(R.string.administrator_exit_reminder1, mRoom.adminName!!.toLowerCase()) + getString(
                R.string.administrator_exit_reminder2, mRoom.adminName!!.toLowerCase()
            )
        )
        arguments.putString(
            "ARG_KEY_CONFIRM",
            getString(R.string.transfer_room, mRoom.adminName)
        )
        promptDialogFragment.arguments = arguments
        promptDialogFragment.setEventCallback(object : PromptDialogFragment.EventCallback {
            override fun onClose(confirm: Boolean) {
                if (confirm) {
                    // Confirming opens the member picker in mode 2 to choose a new owner, rather
                    // than leaving directly.
                    transferRoomOwnership()
                }
            }
        })
        promptDialogFragment.show(supportFragmentManager, "PromptDialogFragment")
    }

    private fun isArchived(): Boolean {
        // Returns false when the room or its state is null.
        return mRoom?.state?.archive ?: false
    }

    private fun refreshAvatar() {
        ImageLoaders.roomAvatarLoader().load(this, mSession, mRoom, findViewById(R.id.room_avatar))
        // The channel and encryption badges follow the current room state on each refresh.
        findViewById<ImageView>(R.id.channel_tag).visibility =
            if (mRoom.state.isChannel) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.e2e_tag).visibility =
            if (mRoom.isEncrypted()) View.VISIBLE else View.GONE
        // throttleFirst lets one tap through, then drops taps for one second. The subscription
        // ends with the lifecycle through bindToLifecycle.
        RxView.clicks(findViewById<RoundedImageView>(R.id.room_avatar))
            .compose(bindToLifecycle()).throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(RefreshAvatarAcceptor(this))
    }

    private fun refreshChannel() {
        // Non-channel rooms keep the button set up by initGroupViews.
        if (!mRoom.state.isChannel) return
        if (isArchived()) {
            findViewById<LinearLayout>(R.id.channelArchivedContainer).visibility = View.GONE
            findViewById<ImageView>(R.id.room_detail_member_add).visibility = View.GONE
            findViewById<ImageView>(R.id.room_detail_member_remove).visibility = View.GONE
            // An archived channel offers admins the unarchive action and everyone else the exit
            // action, matching the branches in clickBtnDeleteExit.
            if (isAdmin()) {
                findViewById<Button>(R.id.delete_exit).text = getString(R.string.cancel_archiving)
                findViewById<Button>(R.id.delete_exit).setTextColor(Color.parseColor("#4285f4"))
            } else {
                findViewById<Button>(R.id.delete_exit).text = getString(R.string.exit_channel)
                findViewById<Button>(R.id.delete_exit).setTextColor(Color.parseColor("#ea4335"))
            }
        } else {
            findViewById<LinearLayout>(R.id.channelArchivedContainer).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.room_detail_member_add).visibility = View.VISIBLE
            // The remove button needs more than one active member, a non-public channel and admin
            // rights. For example, an admin in a private channel with 3 members sees it, but an
            // admin who is the only member does not.
            val userRemoveBtnVisible =
                getRoomMemberSize() > 1 && mRoom.channelType != ChannelType.PUBLIC && isAdmin()
            findViewById<ImageView>(R.id.room_detail_member_remove).visibility =
                if (userRemoveBtnVisible) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.delete_exit).text =
                getString(if (isAdmin()) R.string.archive_channel else R.string.exit_channel)
            findViewById<Button>(R.id.delete_exit).setTextColor(Color.parseColor("#d7401d"))
        }
    }

    private fun refreshExtMenu() {
        // The container is cleared first, so repeated calls do not duplicate entries.
        findViewById<LinearLayout>(R.id.ext_menu).removeAllViews()

        // Plugin items are filtered by type: 0 appears in every room, 1 only in direct chats and 2
        // only in group rooms. Any other type is dropped; for example, a type 1 item never appears
        // in a group room.
        val menuItems = FinoChatClient.getInstance().pluginManager().roomDetailMenuItems
            ?.filter {
                return@filter when {
                    it.type == 0 -> true
                    it.type == 1 && mRoom.state.is_direct -> true
                    it.type == 2 && !mRoom.state.is_direct -> true
                    else -> false
                }
            }
        // A null or empty result hides the whole container.
        if (menuItems.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ext_menu).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ext_menu).visibility = View.VISIBLE
            // The list is non-null here because isNullOrEmpty returned false.
            menuItems!!.forEach {
                // The item is inflated with attachToRoot set to false and then added explicitly.
                // View.inflate with a root attaches the divider directly, so each item is followed
                // by one divider.
                val menuItem = LayoutInflater.from(this)
                    .inflate(
                        R.layout.layout_room_detail_menu,
                        findViewById<LinearLayout>(R.id.ext_menu),
                        false
                    )
                menuItem.findViewById<TextView>(R.id.title).text = it.name
                menuItem.setOnClickListener(ExtMenuClickListener(it, this))
                findViewById<LinearLayout>(R.id.ext_menu).addView(menuItem)
                View.inflate(this, R.layout.view_room_divider_line, findViewById<LinearLayout>(R.id.ext_menu))
            }
        }
    }

    /**
     * The favourite switch is checked when the room has the favourite tag and cleared otherwise.
     */
    private fun refreshFavouriteSwitch() {
        mRoom.let {
            // Account data is mapped to its keys, flattened to strings and filtered for the
            // favourite tag. take(1).map { true } turns the first match into true, and
            // defaultIfEmpty(false) covers no match, so exactly one boolean reaches the
            // subscriber.
            Observable.just(it.accountData)
                .map(FavouriteRoomKeys)
                .flatMap(FavouriteKeysToStrings)
                .filter(FavouriteTagPredicate)
                .take(1)
                .map { true }
                .defaultIfEmpty(false)
                .subscribe({ isFavourite ->
                    findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton
                        .setCheckedImmediatelyNoEvent(isFavourite)
                }, FavouriteRefreshErrorLogger)
        }
        // Whether chat search is available comes from the app config.
        findViewById<TextItemView>(R.id.searchContainer).visibility =
            if (ServiceFactory.getInstance().options.appConfig.chat.searchChatRecord) View.VISIBLE else View.GONE
        // 设置搜索点击事件
        RxView.clicks(findViewById<TextItemView>(R.id.searchContainer))
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                // Encrypted rooms show a notice dialog instead of opening search.
                if (mRoom?.isEncrypted == true) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(getString(R.string.searching_not_supported))
                    builder.setPositiveButton(getString(R.string.confirm), DismissDialogListener)
                    builder.create().show()
                } else {
                    SearchActivity.start(this, mRoomId, false)
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshMembersAvatar() {
        // The adapter is cleared first, so each refresh rebuilds the avatar row from scratch.
        mAdapter.clear()

        val members: MutableCollection<RoomMember> = mRoom.getActiveMembers()
        val memberList = ArrayList<RoomMember>()
        for (member in members) {
            memberList.add(member)
        }

        // Moves the admins to the front of the list. With one admin, the order becomes the admin
        // followed by the other members in their original order. This works by clearing and
        // refilling the collection returned by getActiveMembers.
        val admins = memberList.filter { RoomUtils.isAdmin(it.userId, mRoom) }
        if (admins.isNotEmpty()) {
            members.run {
                clear()
                addAll(admins)
                memberList.removeAll(admins)
                addAll(memberList)
            }
        }

        // take caps the number of emitted members at the number of slots from takeMembers. The
        // completion block notifies the adapter once and shows the full member count, not the
        // capped one. For example, 10 members with 4 slots give 4 avatars and a count of 10.
        Observable.fromIterable(members)
            .compose(bindToLifecycle())
            .take(takeMembers())
            .subscribe({
                mAdapter.add(it.userId)
            }, MembersAvatarErrorLogger) {
                mAdapter.notifyDataSetChanged()
                val memberCount = findViewById<TextView>(R.id.room_member_num)
                memberCount.text = members.size.toString() + getString(R.string.fc_people)
            }
    }

    private fun refreshName() {
        val roomTitle = findViewById<TextView>(R.id.room_title)
        roomTitle.text = RoomUtils.getRoomDisplayName(this, mSession, mRoom)
        // The type badge shows for secret rooms, non-public channels and archived rooms.
        findViewById<TextView>(R.id.room_type).visibility = if (mRoom.state.is_secret || (mRoom.state.isChannel && mRoom.channelType != ChannelType.PUBLIC) || mRoom.state.archive) View.VISIBLE else View.GONE
        if (findViewById<TextView>(R.id.room_type).visibility == View.VISIBLE) {
            // Labels are checked in priority order: archived, then secret, then private, then
            // share. An archived secret room shows the archived label. A non-public channel that
            // is neither PRIVATE nor SHARE gets null text.
            findViewById<TextView>(R.id.room_type).text = when {
                mRoom.state.archive -> findViewById<TextView>(R.id.room_type).context.getString(R.string.fc_room_type_channel_archived)
                mRoom.state.is_secret -> findViewById<TextView>(R.id.room_type).context.getString(R.string.fc_room_type_channel_secrecy)
                mRoom.channelType == ChannelType.PRIVATE -> findViewById<TextView>(R.id.room_type).context.getString(R.string.fc_room_type_channel_private)
                mRoom.channelType == ChannelType.SHARE -> findViewById<TextView>(R.id.room_type).context.getString(R.string.fc_room_type_channel_share)
                else -> null
            }
        }
        // The description uses the display name variant selected by the argument 2.
        findViewById<TextItemView>(R.id.room_detail_name).setDescription(RoomUtils.getRoomDisplayName(this, mSession, mRoom, 2))

        // The external remark is hidden for channels, for non-federated rooms and when the licence
        // reports isSwan; otherwise its text is set.
        if ((mRoom.state.isChannel || !mRoom.state.federate) || FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()) {
            findViewById<TextView>(R.id.external).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.external).text = getString(R.string.sdk_common_external_remark)
        }
    }

    internal fun isAdmin(): Boolean {
        // Used by the refresh and click handlers each time they run, so the result always reflects
        // the current power levels.
        return RoomUtils.isAdmin(mSession.myUserId, mRoom)
    }

    /**
     * Admins get the rename and management rows, plus the remove button when there are more than
     * one active member and the channel type is not PUBLIC. Everyone else has all three hidden.
     */
    private fun adminFunction() {
        // 判断自己是否是管理员
        if (isAdmin()) {
            // 删人按钮，是否可以删人
            findViewById<ImageView>(R.id.room_detail_member_remove).visibility =
                if (getRoomMemberSize() > 1 && mRoom.channelType != ChannelType.PUBLIC) View.VISIBLE else View.GONE
            findViewById<TextItemView>(R.id.room_detail_name).visibility = View.VISIBLE

            // 群管理
            findViewById<TextItemView>(R.id.group_management).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.room_detail_member_remove).visibility = View.GONE
            findViewById<TextItemView>(R.id.room_detail_name).visibility = View.GONE

            // 群管理
            findViewById<TextItemView>(R.id.group_management).visibility = View.GONE
        }
    }

    internal fun refreshMuteSwitch() {
        // Reads the mute state from the rules manager each time. The mute listener calls this
        // method too.
        val muted = mRulesManager.isRoomNotificationsDisabled(mRoomId)

        val muteRoomSwitchButton = findViewById<TextSwitchView>(R.id.room_disturbable)

        muteRoomSwitchButton.switchButton.setCheckedImmediatelyNoEvent(muted)
    }

    private fun setSwitchListener() {
        val switchView = findViewById<TextSwitchView>(R.id.room_favourite_button)

        // Compares the toggle with the current tag. If the room is tagged and the switch is turned
        // off, the tag is cleared with null. If it is untagged and the switch is turned on, the
        // favourite tag is added. A toggle that already matches the tag sends no update.
        switchView.switchButton.setOnCheckedChangeListener { _, isChecked ->
            val roomTags = mRoom.accountData.keys
            val roomFav = roomTags?.find {
                "m.favourite" == it
            }
            if ("m.favourite" == roomFav) {
                if (!isChecked) {
                    updateRoomTag(null)
                }

            } else {
                if (isChecked) {
                    updateRoomTag("m.favourite")
                }
            }
        }

        findViewById<TextSwitchView>(R.id.room_disturbable).switchButton.setOnCheckedChangeListener(
            MuteSwitchListener(this)
        )
    }

    private fun updateRoomTag(tag: String?) {
        // The callback gets this activity and the requested tag, so it knows which change was
        // asked for.
        val callback = RoomTagCallback(this, tag)
        RoomUtils.updateRoomTag(mSession, mRoom, tag, callback)
    }

    private fun roomMemberAddConfig(): Boolean {
        // 群聊 按照当前设置显示

        // 群主是否允许群员邀请
        val allowInviteConfig =
            mRoom.state.powerLevels.invite < 100 || mRoom.state.powerLevels.getUserPowerLevel(
                mMyUserId
            ) == 100

        // 是否有自定义话题，并且话题为客服
        val needRemoveWhenCustService =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan() && mRoom.roomTopicProperty.custService != null

        // Either condition enables the add button, but an archived room never shows it.
        return (allowInviteConfig || needRemoveWhenCustService) && !isArchived()
    }

    private fun setMembersButton() {
        val addMemberBtn = findViewById<ImageView>(R.id.room_detail_member_add)
        addMemberBtn.visibility = if (roomMemberAddConfig()) View.VISIBLE else View.GONE

        // 邀请新人加入
        RxView.clicks(findViewById<ImageView>(R.id.room_detail_member_add))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // When no selector service is found, the tap does nothing.
                val service = ARouter.getInstance().navigation(SelectorService::class.java)
                service?.apply {
                    // Customer service rooms on a Swan licence create a new room from this one,
                    // and the result returns through onActivityResult with
                    // REQUEST_CODE_ROOM_TO_ROOM. SHARE channels use the share-channel picker; all
                    // other rooms use the plain add flow.
                    if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()
                        && mRoom.roomTopicProperty.custService != null) {
                        createRoomFromRoom(this@RoomDetailActivity, mRoomId,
                            true, REQUEST_CODE_ROOM_TO_ROOM)
                    } else {
                        if (mRoom.channelType == ChannelType.SHARE) {
                            addMembersShareChannel(this@RoomDetailActivity, mRoomId)
                        } else {
                            addMembers(this@RoomDetailActivity, mRoomId)
                        }
                    }
                }
            }
        // 删除成员
        RxView.clicks(findViewById<ImageView>(R.id.room_detail_member_remove))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // Opens the member list in mode 4, titled with the delete-members string.
                RoomMembersActivity.start(
                    this, mRoomId, getString(R.string.delete_members), 4
                )
            }
        // 进入成员列表页面
        RxView.clicks(findViewById<TextView>(R.id.room_member_num))
            .bindToLifecycle(this)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // Passes the room title shown on screen to the member list, together with mode 1.
                RoomMembersActivity.start(this, mRoomId, findViewById<TextView>(R.id.room_title).text.toString(), 1)
            }
        // 进入成员列表页面
        RxView.clicks(findViewById<ImageView>(R.id.room_detail_member_more))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                RoomMembersActivity.start(this, mRoomId, 1)
            }
        // 房间名称设置
        RxView.clicks(findViewById<TextItemView>(R.id.room_detail_name)).compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                RoomNameModifyActivity.start(this, mRoomId, mMyUserId)
            }
        RxView.clicks(findViewById<TextItemView>(R.id.group_management)).compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // 进入群管理
                if (mRoom.state.isChannel) {
                    ChannelManagementActivity.start(this, mRoomId)
                } else {
                    RoomManagementActivity.start(this, mRoomId)
                }
            }

        RxView.clicks(findViewById<TextItemView>(R.id.group_qrcode))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(QRCodeClickListener(this))

        RxView.clicks(findViewById<Button>(R.id.delete_exit))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                clickBtnDeleteExit()
            }
    }

    private fun clickBtnDeleteExit() {
        // Channels: admins archive or unarchive depending on the current state, and everyone else
        // exits. Non-channel rooms: non-admins exit, and an admin who is the last active member
        // exits too.
        if (mRoom.state.isChannel) {
            if (isAdmin()) {
                if (isArchived()) {
                    unarchiveChannel()
                } else {
                    archiveChannel()
                }
            } else {
                promptExitRoom()
            }
        } else {
            if (isAdmin()) { // 如果是群主
                if (mRoom.activeMembers.size == 1) { // 除了自己，群里已经没有别的群成员
                    promptExitRoom()
                } else {
                    // An admin with other active members but only one joined member gets a plain
                    // exit confirmation handled by DeleteExitEventCallback. With more joined
                    // members, ownership must be transferred first. For example, 3 active and 1
                    // joined members leads to the dialog, while 3 active and 2 joined leads to the
                    // transfer prompt.
                    if (mRoom.joinedMembers.size == 1) {
                        val promptDialogFragment = PromptDialogFragment()
                        val arguments = Bundle()
                        arguments.putString(
                            "ARG_KEY_TITLE",
                            getString(R.string.sign_out) + mRoom.roomType
                        )
                        arguments.putString(
                            "ARG_KEY_MESSAGE",
                            getString(R.string.no_messages_will_be_received_after_exiting)
                        )
                        promptDialogFragment.arguments = arguments
                        promptDialogFragment.setEventCallback(DeleteExitEventCallback(this@RoomDetailActivity))
                        promptDialogFragment.show(supportFragmentManager, "KickMembersDialogFragment")
                    } else { // 群里其余成员，需要选取一个成区成为新群主
                        promptTransferRoomOwner()
                    }
                }
            } else {
                promptExitRoom()
            }
        }
    }

    internal fun viewAvatar() {
        // The avatar URL arrives asynchronously and is bound to the lifecycle. It opens the media
        // viewer with the avatar view and the value 2.
        ImageLoaders.roomAvatarLoader()
            .getUrl(this, mSession, mRoom)
            .bindToLifecycleSafely(this)
            .subscribe({ avatarUrl ->
                val mediaViewerData = MediaViewerData("", "", avatarUrl, "image/webp")
                MediaViewerActivity.start(this, mediaViewerData, 2, findViewById(R.id.room_avatar))
            }, AvatarErrorLogger)
    }

    private fun takeMembers(): Long {
        // member add & remove takes two positions
        var removeOffset = 0
        // True when the add button is visible, whatever the name suggests. Each visible button
        // takes up one slot in the avatar row.
        val isAdmin = findViewById<ImageView>(R.id.room_detail_member_add).visibility == View.VISIBLE
        val isUserRemoveOption = findViewById<ImageView>(R.id.room_detail_member_remove).visibility == View.VISIBLE

        if (isAdmin && isUserRemoveOption) removeOffset = 2
        else if (isAdmin || isUserRemoveOption) removeOffset = 1

        //截取群成员RecyclerView宽度
        val itemWidth = dip(54)
        val width = resources.displayMetrics.widthPixels
        // Usable width divided by the item width, with integer division, minus the button slots.
        // For example, width 1080 px at density 3 gives (1080 - 96) / 162 = 6 slots; with both
        // buttons visible, 6 - 2 = 4 avatars.
        return ((width - dip(32)) / itemWidth).toLong() - removeOffset
    }

    private fun transferRoomOwnership() {
        RoomMembersActivity.start(this, mRoomId, 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not read; only the request code selects the branch.
        when (requestCode) {
            REQUEST_CODE_ROOM_TO_ROOM -> {
                val roomId = data?.getStringExtra("ROOM_ID")
                // A missing or empty room id closes this screen without navigating.
                if (roomId == null || roomId.isEmpty()) {
                    finish()
                    return
                }
                val postcard = ARouter.getInstance().build("/finoroom/roomActivity")
                postcard.withString("roomId", roomId)
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing room screen to the front and clears
                // the activities above it. This screen also finishes itself.
                postcard.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                postcard.navigation(this)
                finish()
            }

            REQUEST_CODE_UPDATE_AVATAR -> {
                // The avatar is reloaded so the new image shows without a full refresh.
                ImageLoaders.roomAvatarLoader().load(this, mSession, mRoom, findViewById(R.id.room_avatar))
            }
        }
    }

    companion object {

        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"

        private const val LOG_TAG = "RoomDetailActivity"

        /**
         * Request code for createRoomFromRoom results, handled in onActivityResult.
         */
        private const val REQUEST_CODE_ROOM_TO_ROOM = 2
        private const val REQUEST_CODE_UPDATE_AVATAR = 1

        fun start(context: Context, roomId: String?) {
            // Null or blank ids get a short toast and no launch.
            if (roomId == null || roomId.isBlank()) {
                Toast.makeText(context, "房间ID不能为空", Toast.LENGTH_SHORT).show()
                return
            }
            context.startActivity(
                Intent(context, RoomDetailActivity::class.java).putExtra(
                    EXTRA_ROOM_ID, roomId
                )
            )
        }

        /**
         * Base address for the group operations page; the room id and "/overview" are appended to
         * it.
         */
        private const val GROUP_OPERATIONS_URL = "https://groupops.example/#/"

    }
}
