/*
 * Shows and edits one room's management settings: history visibility, who may invite, who may
 * @all, a posting ban, end-to-end encryption, the watermark, and the read-only secret-group flags.
 * onCreate looks up the Room by the id that start passed in and registers a live-event listener on
 * it. It then wires each switch to write its value back through the room API, and calls the three
 * refresh methods that set up the switches depending on licence, app config and power levels.
 * Later power-level events re-run refreshRoomEncryption. A RoomManagementFinishEvent on the RxBus
 * closes the screen, first re-adding the verify bot when join verification is on.
 */
package com.syvonix.finochatmessage.detail.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.widget.TextSwitchView
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RoomManagementFinishEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.eventbus.WaterMarkEvent
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.AddVerifyBotReq
import com.syvonix.finochatmessage.rest.channelApi
import com.jakewharton.rxbinding2.view.RxView
import com.kyleduo.switchbutton.SwitchButton
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import java.util.concurrent.TimeUnit

class RoomManagementActivity : BaseActivity() {

    companion object {
        private const val TAG = "RoomManagementActivity"

        /**
         * Intent extra key: start writes the room id under it and onCreate reads it back.
         */
        const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"

        /**
         * Entry point for this screen; roomId must name a room that the current session's data
         * handler can return, since onCreate stores the lookup in a non-null property.
         */
        fun start(context: Context, roomId: String) {
            context.startActivity(Intent(context, RoomManagementActivity::class.java).putExtra(EXTRA_ROOM_ID, roomId))
        }
    }

    /**
     * Both set at the top of onCreate; every other method reads them, so none may run before
     * onCreate.
     */
    private lateinit var mRoomId: String
    private lateinit var mRoom: Room

    /**
     * Added to mRoom in onCreate and removed in onDestroy. It reacts only to Matrix power-level
     * events, because those change whether the user may turn encryption on.
     */
    private val mEventListener: MXEventListener = object : MXEventListener() {
        override fun onLiveEvent(event: Event?, roomState: RoomState?) {
            if (event?.type == "m.room.power_levels") {
                refreshRoomEncryption()
            }
        }

        // Required overrides that deliberately do nothing here.
        override fun onRoomFlush(roomId: String?) {}

        override fun onRoomTagEvent(roomId: String?) {}
    }


    @SuppressLint("CheckResult")
    fun refreshRoomEncryption() {
        val fea = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature
        if (!fea.isE2EEncryption) {
            findViewById<RelativeLayout>(R.id.mEncryptionContainer).visibility = View.GONE
            return
        }

        // The current user's id is passed as both arguments. bindToLifecycle stops the result from
        // being delivered after the activity's lifecycle ends.
        apiService.getOrgProfile(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                .bindToLifecycle(this)
                .asyncIO()
                .subscribe({
                    if (it.encryptFlag) {
                        // An already encrypted room shows a locked, checked switch, in line with
                        // the dialog warning that encryption cannot be turned off once on.
                        if (mRoom.isEncrypted) {
                            findViewById<SwitchButton>(R.id.mSwitchEncryption).isEnabled = false
                            findViewById<SwitchButton>(R.id.mSwitchEncryption).isChecked = true
                        } else {
                            // If there are no power levels, the defaults are user -1 and minimum
                            // 0, so the row is hidden. With levels, a user at 50 against a minimum
                            // of 100 for m.room.encryption also loses the row, while 100 against
                            // 100 passes.
                            val powerLevels = mRoom.state.powerLevels
                            val userPower = powerLevels?.getUserPowerLevel(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                                    ?: -1

                            val minimumPower = powerLevels?.minimumPowerLevelForSendingEventAsStateEvent(
                                    "m.room.encryption")
                                    ?: 0
                            if (userPower < minimumPower) {
                                findViewById<RelativeLayout>(R.id.mEncryptionContainer).visibility = View.GONE
                            } else if (ServiceFactory.getInstance().sessionManager.currentSession!!.isCryptoEnabled) {
                                findViewById<SwitchButton>(R.id.mSwitchEncryption).isEnabled = true
                                findViewById<SwitchButton>(R.id.mSwitchEncryption).isChecked = false
                                // Only turning the switch on is handled; unchecking does nothing
                                // here.
                                findViewById<SwitchButton>(R.id.mSwitchEncryption).setOnCheckedChangeListener { buttonView, isChecked ->
                                    if (isChecked) {
                                        val builder = AlertDialog.Builder(this)
                                        builder.setTitle("注意")
                                        builder.setMessage("您即将开启端到端加密功能\n1.本聊天室内容，仅对目前已登录设备可见\n2.新设备需导入密钥后可见\n3.此聊天室一旦开启后将无法关闭\n4.请在卸载和登出前导出密钥")
                                        builder.setPositiveButton("是") { dialog, which ->
                                            mRoom.enableEncryptionWithAlgorithm("m.megolm.v1.aes-sha2", object : ApiCallback<Void> {
                                                override fun onSuccess(info: Void?) {
                                                    onDone()
                                                }

                                                private fun onDone() {
                                                    refreshRoomEncryption()
                                                }

                                                override fun onMatrixError(e: MatrixError?) {
                                                    onDone()
                                                }

                                                override fun onUnexpectedError(e: java.lang.Exception?) {
                                                    onDone()
                                                }

                                                override fun onNetworkError(e: java.lang.Exception?) {
                                                    onDone()
                                                }
                                            })
                                        }
                                        // Unchecking here fires the listener again with false,
                                        // which it ignores, so no second dialog appears.
                                        builder.setNegativeButton("取消") { dialog, which ->
                                            findViewById<SwitchButton>(R.id.mSwitchEncryption).isChecked = false
                                        }
                                        // Not cancelable, so the dialog can only close through one
                                        // of its two buttons, each of which settles the switch
                                        // state.
                                        builder.setCancelable(false)
                                        builder.create().show()
                                    }
                                }
                            }
                        }
                    } else {
                        // If the org profile has encryptFlag false, the row is hidden whatever the
                        // room state.
                        findViewById<RelativeLayout>(R.id.mEncryptionContainer).visibility = View.GONE
                    }
                }, {
                    // Any failure of the profile request also hides the row.
                    Log.e(TAG, "isInE2eWhiteList : ${it.localizedMessage}")
                    findViewById<RelativeLayout>(R.id.mEncryptionContainer).visibility = View.GONE
                })
    }

    /**
     * True when the app config turns security chat off; refreshSecurity then treats the room as
     * not secret.
     */
    private fun isSecurityChatDisable(): Boolean =
            !ServiceFactory.getInstance().options.appConfig.chat.securityChat

    /**
     * The secret-group switches are display only: each is disabled and set with a NoEvent call, so
     * no listener runs. The top margin is 10dp when the rows are hidden and 0 when the permission
     * title is shown above them.
     */
    private fun refreshSecurity() {
        // 保密群
        val params = findViewById<LinearLayout>(R.id.secret_group_container).layoutParams as LinearLayout.LayoutParams
        if (!mRoom.state.is_secret || isSecurityChatDisable()) {
            findViewById<TextSwitchView>(R.id.mSwitchForbidForward).visibility = View.GONE
            findViewById<TextSwitchView>(R.id.transferRoomOwner).visibility = View.GONE
            findViewById<TextSwitchView>(R.id.mSwitchScreenshotNotification).visibility = View.GONE
            findViewById<TextView>(R.id.tvSecretGroupPermission).visibility = View.GONE
            params.topMargin = dip(10)
        } else {
            // 是保密群
            findViewById<TextView>(R.id.tvSecretGroupPermission).visibility = View.VISIBLE
            // The label goes through SecurityWallReplace before it is displayed.
            findViewById<TextView>(R.id.tvSecretGroupPermission).text = SecurityWallReplace.replace("保密群权限")
            // 禁止转发消息
            findViewById<TextSwitchView>(R.id.mSwitchForbidForward).visibility = View.VISIBLE
            findViewById<TextSwitchView>(R.id.mSwitchForbidForward).switchButton.isEnabled = false
            // The switch means "forbid", so it shows the inverse of enable_forward: enable_forward
            // false gives a checked switch.
            findViewById<TextSwitchView>(R.id.mSwitchForbidForward).switchButton.setCheckedImmediatelyNoEvent(!mRoom.state.enable_forward)

            // 禁止导出消息
            findViewById<TextSwitchView>(R.id.transferRoomOwner).switchButton.isEnabled = false
            // Same inversion, applied to enable_favorite.
            findViewById<TextSwitchView>(R.id.transferRoomOwner).switchButton.setCheckedImmediatelyNoEvent(!mRoom.state.enable_favorite)
            // 截屏通知
            findViewById<TextSwitchView>(R.id.mSwitchScreenshotNotification).visibility = View.VISIBLE
            findViewById<TextSwitchView>(R.id.mSwitchScreenshotNotification).switchButton.isEnabled = false
            // Unlike the two switches above, this one shows enable_snapshot directly, without
            // inversion.
            findViewById<TextSwitchView>(R.id.mSwitchScreenshotNotification).switchButton.setCheckedImmediatelyNoEvent(mRoom.state.enable_snapshot)

            params.topMargin = 0
        }
    }

    /**
     * Checks run in order and the first match returns. A secret group locks the switch to the
     * room's value. Watermarking turned off in config hides the switch. A watermark that config
     * marks as not changeable locks it on. Otherwise the switch mirrors the room, and in a
     * non-direct room a non-admin stops before any listener is attached.
     */
    private fun refreshWaterMark() {
        // 保密群
        if (mRoom.state.is_secret) {
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.isEnabled = false
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.setCheckedImmediatelyNoEvent(mRoom.state.enable_watermark)
            return
        }
        // 系统开启水印
        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermark) {
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).visibility = View.GONE
            return
        }
        // 水印永久开启
        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermarkChangeable) {
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.setCheckedImmediatelyNoEvent(true)
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.isEnabled = false
            return
        }
        // 房间已经开启水印
        if (RoomUtils.isWatermark(mRoom)) {
            findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.setCheckedImmediatelyNoEvent(true)
        }
        // 如果不是管理员
        if (!mRoom.state.is_direct) {
            if (!RoomUtils.isAdmin(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, mRoom)) {
                findViewById<TextSwitchView>(R.id.mSwitchWatermark).isEnabled = false
                return
            }
        }
        findViewById<TextSwitchView>(R.id.mSwitchWatermark).visibility = View.VISIBLE
        findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.isEnabled = true
        // Reached only in direct rooms or by admins. The watermark flag is carried in the topic
        // that RoomUtils.setTopicWaterMark builds from the room, and toggling writes that topic
        // back.
        findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.setOnCheckedChangeListener { _, isChecked ->
            val topic = RoomUtils.setTopicWaterMark(mRoom, isChecked)
            mRoom.updateTopic(topic, object : ApiCallback<Void> {
                override fun onSuccess(info: Void?) {
                    // Other subscribers learn the new watermark state through the RxBus only after
                    // the server accepts the topic.
                    RxBus.post(WaterMarkEvent(isChecked))
                }

                override fun onMatrixError(e: MatrixError?) {
                    onError()
                }

                override fun onUnexpectedError(e: java.lang.Exception?) {
                    onError()
                }

                override fun onNetworkError(e: java.lang.Exception?) {
                    onError()
                }

                private fun onError() {
                    // Reverted with NoEvent so the revert does not start another topic update.
                    findViewById<TextSwitchView>(R.id.mSwitchWatermark).switchButton.setCheckedImmediatelyNoEvent(!isChecked)
                    Toast.makeText(this@RoomManagementActivity, "水印修改不成功", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Opened from the ivWhatIsEncryption click set up in onCreate.
     */
    private fun viewWhatIsEncryption() {
        val activity = this@RoomManagementActivity
        val intent = Intent(activity, RoomEncryptionIntroductionActivity::class.java)
        activity.startActivity(intent)
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // start always supplies this extra.
        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID)
        mRoom = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(mRoomId)
        mRoom.addEventListener(mEventListener)
        // The layout must be set before the findViewById calls below and in the refresh methods.
        setContentView(R.layout.fc_activity_room_management_group)
        initToolBar(findViewById(R.id.toolbar))
        setTitle(R.string.fc_group_management)

        // throttleFirst drops repeat taps within one second, so a double tap opens the member
        // screen once. The mode value 2 is passed to RoomMembersActivity as given.
        RxView.clicks(findViewById(R.id.transfer_room_owner))
                .compose(bindToLifecycle())
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    RoomMembersActivity.start(this@RoomManagementActivity, mRoomId, 2)
                }

        // Only finish events pass the filter, and the subscription is disposed at DESTROY.
        RxBus.asObservable()
                .filter { it is RoomManagementFinishEvent }
                .cast(RoomManagementFinishEvent::class.java)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe {
                    // 开启入群验证时，重新添加验证机器人
                    if (mRoom.state.powerLevels.join_group_verify) {
                        // Fire-and-forget: errors are only logged and finish runs without waiting
                        // for the request.
                        channelApi.addVerifyBot(AddVerifyBotReq(mRoomId))
                                .asyncIO()
                                .subscribe({}, { e ->
                                    Log.e(TAG, e.localizedMessage)
                                })
                    }
                    finish()
                }

        // bind UI
        findViewById<TextSwitchView>(R.id.history_visible_to_the_new).switchButton.setCheckedNoEvent(mRoom.state.historyVisibility == "shared")
        // Checked maps to "shared" and unchecked to "joined"; the initial state is checked only
        // for an exact "shared".
        findViewById<TextSwitchView>(R.id.history_visible_to_the_new).switchButton.setOnCheckedChangeListener { _, isChecked ->
            mRoom.updateHistoryVisibility(if (isChecked) "shared" else "joined", object : SimpleApiCallback<Void>() {
                override fun onSuccess(info: Void?) {
                    Log.i(TAG, "history visibility:" + mRoom.state.historyVisibility)
                }

                private fun onError(errorMessage: String?) {
                    // Reverted with NoEvent so the revert does not trigger another visibility
                    // update.
                    findViewById<TextSwitchView>(R.id.history_visible_to_the_new).switchButton.setCheckedNoEvent(!isChecked)
                    if (null != errorMessage) {
                        org.gallarel.androidsdk.util.Log.e(TAG, errorMessage)
                    }
                    Toast.makeText(this@RoomManagementActivity, "修改历史消息可见性失败", Toast.LENGTH_SHORT).show()
                }

                override fun onNetworkError(e: java.lang.Exception?) {
                    onError(e?.localizedMessage)
                }

                override fun onMatrixError(e: MatrixError?) {
                    onError(e?.localizedMessage)
                }

                override fun onUnexpectedError(e: java.lang.Exception?) {
                    onError(e?.localizedMessage)
                }
            })
        }

        // people can invite
        findViewById<TextSwitchView>(R.id.room_can_invite).switchButton.isChecked = mRoom.state.powerLevels.invite == 100
        // The switch reads checked only for invite == 100, so a level of 50 shows unchecked.
        // Toggling writes 100 or 0 into the room's power levels, stores them on the state, then
        // calls updateUserPowerLevels, whose result is not inspected.
        findViewById<TextSwitchView>(R.id.room_can_invite).switchButton.setOnCheckedChangeListener { _, isChecked ->
            val powerLevels = mRoom.state.powerLevels
            powerLevels.invite = if (isChecked) 100 else 0
            mRoom.state.powerLevels = powerLevels
            mRoom.updateUserPowerLevels(null, 0, SimpleApiCallback())
        }

        // @all
        findViewById<TextSwitchView>(R.id.room_can_at_all).switchButton.isChecked = mRoom.state.powerLevels.only_admin_can_at_all
        // Same write-back pattern as the invite switch, using the boolean only_admin_can_at_all.
        findViewById<TextSwitchView>(R.id.room_can_at_all).switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
            val powerLevels = mRoom.state.powerLevels
            powerLevels.only_admin_can_at_all = isChecked
            mRoom.state.powerLevels = powerLevels
            mRoom.updateUserPowerLevels(null, 0, SimpleApiCallback())
        }

        // ban to post
        findViewById<TextSwitchView>(R.id.ban_to_post).switchButton.isChecked = mRoom.state.powerLevels.events_default == 100
        // events_default sets the level needed to send ordinary events. 100 acts as the ban and 0
        // lets anyone post; any other value shows as unchecked.
        findViewById<TextSwitchView>(R.id.ban_to_post).switchButton.setOnCheckedChangeListener { _, isChecked ->
            val powerLevels = mRoom.state.powerLevels
            powerLevels.events_default = if (isChecked) 100 else 0
            mRoom.state.powerLevels = powerLevels
            mRoom.updateUserPowerLevels(null, 0, SimpleApiCallback())
        }

        // Run after the layout and the static switches are set up, because all three refreshes
        // look up views.
        refreshRoomEncryption()
        refreshWaterMark()
        refreshSecurity()

        // Throttled the same way as the transfer click, so fast taps open one introduction screen.
        RxView.clicks(findViewById(R.id.ivWhatIsEncryption))
                .bindToLifecycle(this)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    viewWhatIsEncryption()
                }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener so later room events no longer reach this destroyed activity.
        mRoom.removeEventListener(mEventListener)
    }
}
