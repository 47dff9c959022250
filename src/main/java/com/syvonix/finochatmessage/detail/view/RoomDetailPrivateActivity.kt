/*
 * Shows and edits the settings screen for a one-to-one chat room, whose room id comes from the
 * launching intent. onCreate resolves the room, registers a room event listener and a push-rule
 * listener, and then fills the views. These are the favourite, mute and watermark switches, the
 * avatar and name, the friend-info and add-members rows, and the plugin menu items. Switch changes
 * go to the server as room tag, push-rule and topic updates, and each failure path resets the
 * switch. Live room events and rule updates call the refresh methods again, and onDestroy removes
 * both listeners that initSession added.
 */
package com.syvonix.finochatmessage.detail.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.widget.TextItemView
import com.syvonix.finochat.components.widget.TextSwitchView
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.MediaViewerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.eventbus.WaterMarkEvent
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.repository.matrix.isSameDomain
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.view.SearchActivity
import com.jakewharton.rxbinding2.view.RxView
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.BingRulesManager

@SuppressLint("CheckResult")
class RoomDetailPrivateActivity : BaseActivity() {

    /**
     * Resolved at construction. The !! throws if no session is current, so the activity cannot be
     * built without one.
     */
    private val mSession = ServiceFactory.getInstance().sessionManager.currentSession!!
    private val mRulesManager = mSession.dataHandler.bingRulesManager
    /**
     * Lazy so that the intent extra is read on first use, after the activity has its intent, not
     * during construction. NONE skips locking.
     */
    private val mRoomId by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(EXTRA_ROOM_ID) }
    /**
     * May be null when the data handler has no room for this id. initSession checks for that
     * before any view code uses the room.
     */
    private val mRoom by lazy(LazyThreadSafetyMode.NONE) { mSession.dataHandler.getRoom(mRoomId) }

    /**
     * True while a mute change is in flight, so that mRulesListener does not refresh the mute
     * switch from rules not yet confirmed. Both result callbacks of the update reset it.
     */
    private var skipMutedResponse: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSession()
        // initSession calls finish() when the room id or the room is missing. Returning here keeps
        // the view setup below from using a null room.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_room_detail_private)
        setTitle(R.string.chat_information)
        initCommonView()
        initDirectViews()
        refreshMuteSwitch()
        setSwitchListener()
        refreshAvatar()
        refreshName()
        refreshExtMenu()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the two listeners added in initSession. Both are fields, so the same instances
        // are passed here.
        mRoom?.removeEventListener(mEventListener)
        mRulesManager?.removeBingRulesUpdateListener(mRulesListener)
    }

    private fun initCommonView() {
        refreshFavouriteSwitch()
        initToolBar(findViewById<Toolbar>(R.id.room_detail_toolbar))
        // For direct rooms, the other member's id is passed to isBot. Its result is not used here.
        if (mRoom.state.is_direct) {
            val directUserId = mRoom.directUserId
            if (directUserId != null) {
                isBot(directUserId)
            }
        }
        findViewById<TextItemView>(R.id.report).visibility = View.GONE
        findViewById<TextItemView>(R.id.report).setOnClickListener {
            val name = RoomUtils.getRoomDisplayName(this, mSession, mRoom)
            val options = ServiceFactory.getInstance().options
            val apiUrl = options.apiURLTrimmed
            // The five placeholders are filled in order: own user id, an empty reported user id,
            // room id, the display name URL-encoded as UTF-8, and a fixed type string. The result
            // is appended to the trimmed API URL.
            val path = "/complaint/report/h5/#/report?userId=%s&reportedUserId=%s&id=%s&name=%s&type=%s"
                    .format(mSession.myUserId, "", mRoomId, URLEncoder.encode(name, "utf-8"), "私聊房间")
            WebViewActivity.start(this, apiUrl + path)
        }
    }

    private fun initDirectViews() {
        refreshWaterMark()
        friendInfoContainer()
        addMembersContainer()
    }

    private fun friendInfoContainer() {
        findViewById<ImageView>(R.id.friend_info_tips_icon).visibility = VISIBLE
        findViewById<RelativeLayout>(R.id.friend_info_container_relative).setOnClickListener {
            // Opens the friend info page for the other member. A null or blank id makes the click
            // do nothing.
            val receiverId = RoomUtils.getDirectChatUserId(mRoom.state, mSession.myUserId)
            if (receiverId == null || receiverId.isBlank()) {
                return@setOnClickListener
            }
            val nickname = RoomUtils.getRoomDisplayName(this, mSession, mRoom)
            ARouter.getInstance().navigation(IFriendInfoManager::class.java).toActivity(this, receiverId, nickname)
        }
    }

    private fun addMembersContainer() {
        // The add-members row is shown only when the app config allows adding members to direct
        // chats.
        if (isGroupChatEnable()) {
            findViewById<LinearLayout>(R.id.add_members_container).visibility = VISIBLE
            // throttleFirst drops further clicks within one second of the first, so a double tap
            // does not open two selectors. bindToLifecycle ends the subscription with the
            // activity.
            RxView.clicks(findViewById<LinearLayout>(R.id.add_members_container))
                    .compose(bindToLifecycle())
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                        val userId = RoomUtils.getDirectChatUserId(mRoom.state, mSession.myUserId)
                        // A contact on another domain only gets a toast. A same-domain contact
                        // opens the selector, which creates a group from this room.
                        if (!isSameDomain(mSession.myUserId, userId)) {
                            Toast.makeText(this@RoomDetailPrivateActivity, getString(R.string.external_contact_group_error), Toast.LENGTH_LONG).show()
                        } else {
                            val selectorService = ARouter.getInstance().navigation(SelectorService::class.java)
                            selectorService?.createRoomFromRoom(this, mRoomId, true, null)
                        }
                    }

        } else {
            findViewById<LinearLayout>(R.id.add_members_container).visibility = GONE
        }

    }

    private fun isGroupChatEnable(): Boolean {
        val appConfig = ServiceFactory.getInstance().options.appConfig
        return appConfig.chat.directChatAddNewMember
    }

    private fun refreshExtMenu() {
        // Cleared first so that repeated calls do not stack duplicate items.
        findViewById<LinearLayout>(R.id.ext_menu).removeAllViews()
        FinoChatClient.getInstance().pluginManager().roomDetailMenuItems?.filter {
            // 0: every room, 1: private rooms only, 2: group rooms only
            when (it.type) {
                0 -> true
                1 -> mRoom.state.is_direct
                2 -> mRoom.state.is_direct.not()
                else -> false
            }
        }?.forEach {
            // Inflated with attachToRoot false, so the container supplies the layout params while
            // the item is added by hand. Each item is followed by a divider, which View.inflate
            // attaches directly. A null item list adds nothing.
            val menuItem = LayoutInflater.from(this).inflate(R.layout.layout_room_detail_menu,
                    findViewById<LinearLayout>(R.id.ext_menu), false)
            menuItem.findViewById<TextView>(R.id.title).text = it.name
            menuItem.setOnClickListener { _ ->
                val data = mutableMapOf("roomId" to mRoomId)
                FinoChatClient.getInstance().pluginManager().roomDetailMenuSelectListener?.onMenuSelect(this, it, data)
            }
            findViewById<LinearLayout>(R.id.ext_menu).addView(menuItem)
            View.inflate(this, R.layout.view_room_divider_line, findViewById<LinearLayout>(R.id.ext_menu))

        }
    }

    private fun initSession() {
        // Runs before setContentView. Each failure shows a toast and finishes, and onCreate then
        // checks isFinishing and stops.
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

        // The listeners are registered only after both checks pass.
        mRoom.addEventListener(mEventListener)
        mRulesManager?.addBingRulesUpdateListener(mRulesListener)
    }

    private fun updateRoomTag(newTag: String?) {
        // Callback for the tag update. Both success and failure move to the main thread before
        // touching the favourite switch.
        val cb = object : ApiCallback<Void> {
            private fun onReplaceFails(error: String) {
                // A failure message that is empty skips the toast, but the switch is still
                // reverted. The rest switches to the main thread before touching views.
                Observable.just(error)
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { message ->
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(this@RoomDetailPrivateActivity, message, Toast.LENGTH_LONG).show()
                            }
                            // Restores the state from before the request. A failed add of
                            // m.favourite unchecks the switch, and a failed removal (newTag null)
                            // checks it again.
                            val isFavourite = newTag == "m.favourite"
                            findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton.setCheckedNoEvent(!isFavourite)
                        }
            }

            override fun onMatrixError(e: MatrixError) {
                onReplaceFails(e.localizedMessage ?: "")
            }

            override fun onNetworkError(e: Exception) {
                onReplaceFails(e.localizedMessage ?: "")
            }

            override fun onUnexpectedError(e: Exception) {
                onReplaceFails(e.localizedMessage ?: "")
            }

            override fun onSuccess(aVoid: Void?) {
                Observable.just(0).compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { _ ->
                            val isFavourite = newTag == "m.favourite"
                            // Confirms the switch: checked for m.favourite, unchecked when the tag
                            // was removed.
                            findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton.setCheckedNoEvent(isFavourite)
                        }
            }
        }

        // A null newTag removes the favourite tag, and m.favourite adds it.
        RoomUtils.updateRoomTag(mSession, mRoom, newTag, cb)
    }

    private fun refreshAvatar() {
        ImageLoaders.roomAvatarLoader()
                .load(this, mSession, mRoom, findViewById<RoundedImageView>(R.id.room_avatar))

        // Tapping the avatar opens it full screen through viewAvatar, at most once per second.
        RxView.clicks(findViewById<RoundedImageView>(R.id.room_avatar))
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { viewAvatar() }
    }

    private fun refreshName() {
        findViewById<TextView>(R.id.room_title).text = RoomUtils.getRoomDisplayName(this, mSession, mRoom)
        val receiver = RoomUtils.getDirectChatUserId(mRoom.state, mSession.myUserId)
        // externalMark is given the badge view and the other member's id, and its result decides
        // whether the badge is shown.
        findViewById<TextView>(R.id.external).visibility =
                if (externalMark(findViewById<TextView>(R.id.external), receiver)) VISIBLE else GONE
    }

    /**
     * Called during creation and again on each tag event. take(1) stops at the first match, and
     * defaultIfEmpty yields false when no key matches, so exactly one value reaches the switch.
     */
    private fun refreshFavouriteSwitch() {
        // Null account-data keys become an empty set. The switch is checked when the favourite tag
        // is present and cleared otherwise.
        Observable.just(mRoom!!.accountData)
                .map { it.keys ?: HashSet<String>() }
                .flatMap { Observable.fromIterable(it) }
                .filter { it == "m.favourite" }
                .take(1)
                .map { true }
                .defaultIfEmpty(false)
                .bindToLifecycle(this)
                .subscribe({ isFavourite ->
                    findViewById<TextSwitchView>(R.id.room_favourite_button)
                            .switchButton.setCheckedImmediatelyNoEvent(isFavourite)
                }, { e ->
                    Log.e(LOG_TAG, "refreshFavouriteSwitch", e)
                })

        // The search row is shown only when chat record search is enabled in the app config.
        findViewById<TextItemView>(R.id.searchContainer).visibility = if (ServiceFactory.getInstance().options.appConfig.chat.searchChatRecord) VISIBLE else GONE
        RxView.clicks(findViewById<TextItemView>(R.id.searchContainer)).bindToLifecycle(this).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            // Encrypted rooms get a dialog instead of the search screen. Other rooms open
            // SearchActivity for this room.
            if (mRoom.isEncrypted) {
                AlertDialog.Builder(this@RoomDetailPrivateActivity).apply {
                    setMessage(getString(R.string.searching_not_supported))
                    setPositiveButton(getString(R.string.confirm)
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                }.also { it.create().show() }
            } else {
                SearchActivity.start(this, mRoomId, true)
            }
        }
    }

    private fun refreshMuteSwitch() {
        // Reads the stored rule state for this room, and the !! assumes the rules manager exists.
        // setCheckedImmediatelyNoEvent updates the switch without firing its listener, so a
        // refresh never sends a request.
        val isMute = mRulesManager!!.isRoomNotificationsDisabled(mRoomId)
        findViewById<TextSwitchView>(R.id.room_disturbable).switchButton.setCheckedImmediatelyNoEvent(isMute)
    }

    private fun setSwitchListener() {
        findViewById<TextSwitchView>(R.id.room_favourite_button).switchButton
                .setOnCheckedChangeListener { _, isChecked ->
                    val tag = mRoom.accountData.keys?.firstOrNull { it == "m.favourite" }
                    if (tag == "m.favourite") {
                        if (!isChecked) {
                            updateRoomTag(null)
                        }
                    } else {
                        if (isChecked) {
                            updateRoomTag("m.favourite")
                        }
                    }
                }

        findViewById<TextSwitchView>(R.id.room_disturbable).switchButton
                .setOnCheckedChangeListener { _, isChecked ->
                    if (mRulesManager!!.isRoomNotificationsDisabled(mRoomId) == isChecked) {
                        return@setOnCheckedChangeListener
                    }
                    // Checked means muted, which is sent as MENTIONS_ONLY. Unchecked restores
                    // ALL_MESSAGES.
                    val newState = if (isChecked)
                        BingRulesManager.RoomNotificationState.MENTIONS_ONLY
                    else
                        BingRulesManager.RoomNotificationState.ALL_MESSAGES
                    skipMutedResponse = true
                    mRulesManager.updateRoomNotificationState(mRoomId, newState,
                            object : BingRulesManager.onBingRuleUpdateListener {
                                override fun onBingRuleUpdateSuccess() {
                                    // Re-reads the stored state so that the switch follows the
                                    // result, and clears the flag after the refresh.
                                    refreshMuteSwitch()
                                    skipMutedResponse = false
                                }

                                override fun onBingRuleUpdateFailure(s: String) {
                                    Toast.makeText(this@RoomDetailPrivateActivity, getString(R.string.set_mute_failed), Toast.LENGTH_LONG).show()
                                    refreshMuteSwitch()
                                    skipMutedResponse = false
                                }
                            })
                }
    }

    /**
     * Ignores rule updates while skipMutedResponse is set. Otherwise it posts the refresh to the
     * UI thread, so it does not depend on the thread of the callback.
     */
    private val mRulesListener = object : BingRulesManager.onBingRulesUpdateListener {
        override fun onBingRulesUpdate() {
            if (!skipMutedResponse) {
                runOnUiThread {
                    refreshMuteSwitch()
                }
            }
        }
    }

    private val mEventListener = object : MXEventListener() {
        override fun onLiveEvent(event: Event, roomState: RoomState) {
            // Events from other rooms are ignored here. The other callbacks below refresh whatever
            // room id they receive.
            if (roomState.roomId != mRoomId) {
                return
            }
            when (event.type) {
                Event.EVENT_TYPE_STATE_ROOM_NAME -> refreshName()
                // Member and power-level changes can alter both the computed name and the avatar,
                // so both are reloaded.
                Event.EVENT_TYPE_STATE_ROOM_MEMBER -> {
                    refreshName()
                    refreshAvatar()
                }
                Event.EVENT_TYPE_STATE_ROOM_POWER_LEVELS -> {
                    refreshName()
                    refreshAvatar()
                }
                "m.room.archive" -> refreshName()
                else -> {

                }
            }
        }

        override fun onJoinRoom(roomId: String?) {
            refreshName()
            refreshAvatar()
        }

        override fun onRoomTagEvent(roomId: String) {
            // A tag change re-reads the favourite state from the room's account data.
            refreshFavouriteSwitch()
        }

        override fun onLeaveRoom(roomId: String?) {
            refreshName()
            refreshAvatar()
        }


        override fun onRoomKick(roomId: String?) {
            refreshName()
            refreshAvatar()
        }
    }

    private fun refreshWaterMark() {
        // When the watermark setting is on in the app config, the row is hidden and nothing else
        // is set up.
        if (ServiceFactory.getInstance().options.appConfig.watermark.watermark) {
            findViewById<TextSwitchView>(R.id.room_watermark).visibility = GONE
            return
        }
        // When the watermark cannot be changed, the switch is shown checked and disabled and gets
        // no listener.
        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermarkChangeable) {
            findViewById<TextSwitchView>(R.id.room_watermark).switchButton.setCheckedImmediatelyNoEvent(true)
            findViewById<TextSwitchView>(R.id.room_watermark).isEnabled = false
            return
        }
        findViewById<TextSwitchView>(R.id.room_watermark).visibility = VISIBLE
        if (RoomUtils.isWatermark(mRoom)) {
            findViewById<TextSwitchView>(R.id.room_watermark).switchButton.setCheckedImmediatelyNoEvent(true)
        }
        findViewById<TextSwitchView>(R.id.room_watermark).switchButton.setOnCheckedChangeListener { _, isChecked ->
            val topic = RoomUtils.setTopicWaterMark(mRoom, isChecked)
            mRoom.updateTopic(topic, object : ApiCallback<Void> {
                override fun onSuccess(aVoid: Void?) {
                    RxBus.post(WaterMarkEvent(isChecked))
                }

                private fun onError() {
                    findViewById<TextSwitchView>(R.id.room_watermark).switchButton.setCheckedImmediatelyNoEvent(!isChecked)
                    Toast.makeText(this@RoomDetailPrivateActivity, "水印修改不成功", Toast.LENGTH_SHORT).show()
                }

                override fun onNetworkError(e: Exception) {
                    onError()
                }

                override fun onMatrixError(e: MatrixError) {
                    onError()
                }

                override fun onUnexpectedError(e: Exception) {
                    onError()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // 1 matches REQUEST_CODE_UPDATE_AVATAR, the code passed to MediaViewerActivity in
            // viewAvatar, and the avatar is reloaded on return.
            1 -> {
                ImageLoaders.roomAvatarLoader()
                        .load(this, mSession, mRoom, findViewById<RoundedImageView>(R.id.room_avatar))
            }
            // 2 matches REQUEST_CODE_ROOM_TO_ROOM. A non-empty ROOM_ID result opens that room with
            // CLEAR_TOP. This screen finishes either way, including when the result carries no
            // room.
            2 -> {
                val roomId = intent?.getStringExtra("ROOM_ID")
                if (null != roomId && roomId.isNotEmpty()) {
                    // launch new
                    val postcard = ARouter.getInstance().build("/finoroom/roomActivity")
                    postcard.withString("roomId", roomId)
                    postcard.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    postcard.navigation(this)
                    // remove current
                    finish()
                } else {
                    finish()
                }

            }
            else -> {

            }
        }
    }

    private fun viewAvatar() {
        val receiverId = RoomUtils.getDirectChatUserId(mRoom.state, mSession.myUserId)
        // Builds viewer data for the other member's avatar URL, with type image/webp and two empty
        // leading values.
        val mediaViewerData = MediaViewerData("",
                "",
                ImageLoaders.userAvatarLoader().getUrl(receiverId),
                "image/webp",
                userId = receiverId)

        MediaViewerActivity.start(this, mediaViewerData, 1, findViewById<RoundedImageView>(R.id.room_avatar))
    }

    companion object {

        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"

        private const val LOG_TAG = "RoomDetailActivity"

        private const val REQUEST_CODE_UPDATE_AVATAR = 1

        private const val REQUEST_CODE_ROOM_TO_ROOM = 2

        fun start(context: Context, roomId: String?) {
            // A null or blank id shows a toast and starts nothing, so the screen is launched only
            // with a room id.
            if (roomId.isNullOrBlank()) {
                Toast.makeText(context, "房间ID不能为空", Toast.LENGTH_SHORT).show()
                return
            }

            context.startActivity(
                    Intent(context, RoomDetailPrivateActivity::class.java)
                            .putExtra(EXTRA_ROOM_ID, roomId)
            )
        }
    }
}
