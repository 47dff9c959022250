/*
 * Lets a user change a channel room's settings through switches. Each switch edits the room's
 * power levels and sends them to the server. onCreate reads the room id from the launching intent,
 * looks up the Room in the current session, and then wires each switch. It gives each switch its
 * starting state from the power levels and adds a listener that changes the local power levels and
 * calls updateUserPowerLevels. Every such call goes through revertOnError, which puts back the
 * local field and the switch if the request fails. A bus subscription closes the screen when a
 * finish event arrives.
 */
package com.syvonix.finochatmessage.detail.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.widget.TextItemView
import com.syvonix.finochat.components.widget.TextSwitchView
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RoomManagementFinishEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.AddVerifyBotReq
import com.syvonix.finochatmessage.rest.getChannelApi
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.android.ActivityEvent
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

class ChannelManagementActivity : BaseActivity() {
    /**
     * Read from the intent in onCreate; every later lookup and request for this room uses it.
     */
    private lateinit var mRoomId: String
    /**
     * Set once in onCreate; every switch listener reads and changes its state.powerLevels, so each
     * switch change is made to that power-levels object.
     */
    private lateinit var mRoom: Room

    companion object {
        private const val TAG = "RoomManagementActivity"
        const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        /**
         * Passes the room id under EXTRA_ROOM_ID, which onCreate reads back, so launch this screen
         * through here or with that extra set.
         */
        fun start(context: Context, roomId: String) {
            context.startActivity(
                Intent(
                    context,
                    ChannelManagementActivity::class.java
                ).putExtra(EXTRA_ROOM_ID, roomId)
            )
        }
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID)
        val mSession = ServiceFactory.getInstance().sessionManager.currentSession
        // The room is resolved before the layout is set because the visibility and checked state
        // of every switch below come from it.
        mRoom = mSession!!.dataHandler.getRoom(mRoomId)
        setContentView(R.layout.fc_activity_room_management_channel)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)

        findViewById<TextSwitchView>(R.id.join_group_verify).visibility =
            if (mRoom.state.isChannel) View.VISIBLE else View.GONE
        // The join-verification switch ends up shown only for channels whose type is not PUBLIC.
        findViewById<TextSwitchView>(R.id.join_group_verify).visibility =
            if (mRoom.state.isChannel && mRoom.channelType != ChannelType.PUBLIC)
                View.VISIBLE
            else
                View.GONE
        // The starting state is set before the listener is attached, so filling in the switch does
        // not send an update to the server.
        findViewById<TextSwitchView>(R.id.join_group_verify).switchButton.isChecked =
            mRoom.state.powerLevels.join_group_verify
        findViewById<TextSwitchView>(R.id.join_group_verify).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val powerLevels = mRoom.state.powerLevels
                powerLevels.join_group_verify = isChecked
                mRoom.state.powerLevels = powerLevels
                // On any failure the switch returns to its state before the tap.
                mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.join_group_verify, isChecked, onSuccess = {
                    Toast.makeText(
                        this@ChannelManagementActivity,
                        if (isChecked) getString(R.string.opened) else getString(R.string.closed),
                        Toast.LENGTH_SHORT
                    ).show()
                    if (isChecked) {
                        // Runs only once enabling verification has succeeded: it asks the channel
                        // API to add the verify bot on a background thread, ignores the result and
                        // only logs an error.
                        getChannelApi().addVerifyBot(AddVerifyBotReq(mRoomId))
                            .asyncIO()
                            .subscribe({

                            }, { e ->
                                Log.e(TAG, "updateUserPowerLevels", e)
                            })
                    }
                }) {
                    // The switch was toggled from !isChecked, so this restores the previous
                    // boolean when the request fails.
                    mRoom.state.powerLevels.join_group_verify = !isChecked
                })
            }

        findViewById<TextSwitchView>(R.id.hide_in_out_channel_notice).visibility =
            if (mRoom.state.isChannel) View.VISIBLE else View.GONE
        findViewById<TextSwitchView>(R.id.hide_in_out_channel_notice).switchButton.isChecked =
            mRoom.state.powerLevels.hide_in_out_channel_notice
        findViewById<TextSwitchView>(R.id.hide_in_out_channel_notice).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val powerLevels = mRoom.state.powerLevels
                powerLevels.hide_in_out_channel_notice = isChecked
                mRoom.state.powerLevels = powerLevels
                // Same pattern as the other switches: change locally, send, and undo the field
                // through the revert lambda on failure.
                mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.hide_in_out_channel_notice, isChecked) {
                    mRoom.state.powerLevels.hide_in_out_channel_notice = !isChecked
                })
            }

        // The invite switch is shown only for PRIVATE or SHARE channels; for any other room its
        // visibility stays as the layout defines it.
        if (mRoom.state.isChannel && mRoom.channelType == ChannelType.PRIVATE) {
            findViewById<TextSwitchView>(R.id.room_can_invite).visibility = View.VISIBLE
        } else if (mRoom.state.isChannel && mRoom.channelType == ChannelType.SHARE) {
            findViewById<TextSwitchView>(R.id.room_can_invite).visibility = View.VISIBLE
        }

        // Only the first click in each one-second window opens the member list, and the
        // subscription is bound to this activity's lifecycle.
        RxView.clicks(findViewById<TextItemView>(R.id.transfer_room_owner))
            .compose(bindToLifecycle())
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                RoomMembersActivity.start(this, mRoomId, 2)
            }

        // Lives until DESTROY. On a RoomManagementFinishEvent it requests the verify bot again if
        // join verification is on, then closes the screen without waiting for that request.
        RxBus.asObservable()
            .filter { it is RoomManagementFinishEvent }
            .cast(RoomManagementFinishEvent::class.java)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe {
                if (mRoom.state.powerLevels.join_group_verify) {
                    getChannelApi().addVerifyBot(AddVerifyBotReq(mRoomId))
                        .asyncIO()
                        .subscribe({

                        }, { e ->
                            Log.e(TAG, "addVerifyBot", e)
                        })
                }
                finish()
            }

        // Checked means invite is exactly 100; any other level, such as 50, shows as unchecked.
        findViewById<TextSwitchView>(R.id.room_can_invite).switchButton.isChecked =
            mRoom.state.powerLevels.invite == 100
        findViewById<TextSwitchView>(R.id.room_can_invite).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val powerLevels = mRoom.state.powerLevels
                // The old level is kept because the switch maps only to 100 or 0. For example, if
                // invite was 50 and checking fails, the revert puts back 50 rather than 0.
                val oldInvite = powerLevels.invite
                powerLevels.invite = if (isChecked) 100 else 0
                mRoom.state.powerLevels = powerLevels
                mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.room_can_invite, isChecked) {
                    mRoom.state.powerLevels.invite = oldInvite
                })
            }


        // This is a plain boolean, so the revert below can just invert isChecked.
        findViewById<TextSwitchView>(R.id.room_can_at_all).switchButton.isChecked =
            mRoom.state.powerLevels.only_admin_can_at_all
        findViewById<TextSwitchView>(R.id.room_can_at_all).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val powerLevels = mRoom.state.powerLevels
                powerLevels.only_admin_can_at_all = isChecked
                mRoom.state.powerLevels = powerLevels
                mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.room_can_at_all, isChecked) {
                    mRoom.state.powerLevels.only_admin_can_at_all = !isChecked
                })
            }

        // Checked means events_default is 100; checking sets 100 and unchecking sets 0.
        findViewById<TextSwitchView>(R.id.ban_to_post).switchButton.isChecked =
            mRoom.state.powerLevels.events_default == 100
        findViewById<TextSwitchView>(R.id.ban_to_post).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val powerLevels = mRoom.state.powerLevels
                // The old events_default is kept for the same reason as oldInvite: any level other
                // than 0 or 100 would be lost by inverting the switch.
                val oldEventsDefault = powerLevels.events_default
                powerLevels.events_default = if (isChecked) 100 else 0
                mRoom.state.powerLevels = powerLevels
                mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.ban_to_post, isChecked) {
                    mRoom.state.powerLevels.events_default = oldEventsDefault
                })
            }

        val isWechatShareChannelEnable =
            ServiceFactory.getInstance().options.appConfig.channel.channelWechatQrCode
        // Shown only for a channel with the QR flag on and either the non-share flag on or a SHARE
        // type. For example, a PRIVATE channel with the non-share flag off gets GONE.
        findViewById<TextSwitchView>(R.id.share_to_wechat).visibility =
            if (
                mRoom.state.isChannel &&
                isWechatShareChannelEnable &&
                (ServiceFactory.getInstance().options.appConfig.channel.noneShareChannelWechatQrCode || mRoom.channelType == ChannelType.SHARE)
            )
                View.VISIBLE
            else
                View.GONE
        findViewById<TextSwitchView>(R.id.share_to_wechat).visibility =
            if (findViewById<TextSwitchView>(R.id.share_to_wechat).visibility == View.VISIBLE) View.VISIBLE else View.GONE
        findViewById<TextSwitchView>(R.id.share_to_wechat).switchButton.isChecked =
            mRoom.state.powerLevels.share_to_WX
        // Nothing is sent until the dialog is confirmed, and the title and message differ for
        // turning the feature on or off.
        findViewById<TextSwitchView>(R.id.share_to_wechat).switchButton
            .setOnCheckedChangeListener { buttonView, isChecked ->
                AlertDialog.Builder(this).apply {
                    setTitle("确认${if (isChecked) "开启" else "关闭"}微信二维码?")
                    setMessage(
                        if (isChecked)
                            "分享后，微信用户可以进入频道并查看聊天内容"
                        else
                            "关闭后，微信用户将无法进入此频道"
                    )
                    setPositiveButton("确认") { _, _ ->
                        val powerLevels = mRoom.state.powerLevels
                        powerLevels.share_to_WX = isChecked
                        mRoom.state.powerLevels = powerLevels
                        // Sending happens here, after confirmation, so a failure undoes a change
                        // the user has already confirmed.
                        mRoom.updateUserPowerLevels(null, 0, revertOnError(R.id.share_to_wechat, isChecked) {
                            mRoom.state.powerLevels.share_to_WX = !isChecked
                        })
                    }
                    // Cancelling only flips the switch back with the no-event setter; the power
                    // levels were never touched on this path.
                    setNegativeButton("取消") { _, _ ->
                        findViewById<TextSwitchView>(R.id.share_to_wechat).switchButton
                            .setCheckedImmediatelyNoEvent(!isChecked)
                    }
                    // The dialog cannot be closed without pressing one of the two buttons, so the
                    // switch is always either confirmed or reset.
                    setCancelable(false)
                }.create().show()
            }
    }

    /**
     * Sends a switch's change: a failure undoes the local change, turns the switch back and shows a
     * generic busy hint whatever the error was; a success runs [onSuccess].
     */
    private fun revertOnError(switchId: Int, isChecked: Boolean, onSuccess: () -> Unit = {}, revert: () -> Unit): SimpleApiCallback<Void> =
        object : SimpleApiCallback<Void>() {
            override fun onSuccess(info: Void?) {
                onSuccess()
            }

            // The three error overrides below share this. It undoes the model first, then the
            // switch, so the model and the switch are both back to the old value before the hint
            // appears.
            private fun onError() {
                revert()
                // Sets the switch back to !isChecked, the state it had before the tap.
                findViewById<TextSwitchView>(switchId).switchButton.setCheckedNoEvent(!isChecked)
                Toast.makeText(
                    this@ChannelManagementActivity,
                    getString(R.string.service_busy_hint),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The error value is not read; each kind of failure gets the same handling.
            override fun onMatrixError(e: MatrixError?) {
                onError()
            }

            override fun onNetworkError(e: Exception?) {
                onError()
            }

            override fun onUnexpectedError(e: Exception?) {
                onError()
            }
        }
}
