/*
 * Shows a channel's introduction screen for a room id passed in the intent, and lets the user join
 * that channel. onCreate rejects a blank room id. initData then chooses a path from the preset,
 * the domain and the federation flag, comparing the domain with the host of the configured API
 * URL. Most paths call getChannelInfo, which fills in the name, introduction and type label and
 * wires the join button to joinChannel. joinChannel calls the public or private join endpoint,
 * polls until the session can enter the returned room, and then hands off to forwardToRoom, which
 * opens the room, sets RESULT_OK and finishes.
 */
package com.syvonix.finochatmessage.create.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.components.utils.gson.asString
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.qrcode.QRCodeChannelResp
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.canEnterRoom
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.model.JoinChannelReq
import com.syvonix.finochatmessage.rest.getChannelApi
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.JsonParser
import com.makeramen.roundedimageview.RoundedImageView

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.Disposable
import io.reactivex.Observable

import com.trello.rxlifecycle3.android.ActivityEvent
import com.alibaba.android.arouter.launcher.ARouter

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.Log

import java.util.concurrent.TimeUnit

/**
 * 二维码加群页面
 *
 */

class ChannelIntroductionActivity : BaseActivity() {

    /**
     * Set only by a successful getChannelInfo, which is also the only place that wires the button
     * to joinChannel, so joinChannel can read its preset.
     */
    private var qrCodeChannelResp: QRCodeChannelResp? = null
    /**
     * Raw topic string from the channel info; getChannelTopic parses it as JSON to get the text
     * that is shown.
     */
    private var topic: String? = null

    /**
     * Intent extras are read once, on first use; onCreate finishes the screen before any other
     * code reads a null or blank room id.
     */
    private val roomId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra("roomId")
    }

    /**
     * Used, together with isQrCode, only in the JoinChannelReq sent to the private join endpoint.
     */
    private val inviteUserId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra("inviteUserId")
    }

    private val isQrCode by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isQrCode", false)
    }

    /**
     * "public_chat" and "private_chat" each pick a branch in initData, and null loads the info
     * directly; any other value matches no branch, so nothing is loaded and the button is never
     * wired.
     */
    private val preset by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra("preset")
    }

    /**
     * Compared with the host part of the configured API URL; a match counts as a local channel
     * whose info can be fetched.
     */
    private val domain by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra("domain")
    }

    private val federation by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("federation", false)
    }

    private val loadingDialog by lazy {
        LoadingDialog(this, getString(R.string.fc_is_loading))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_channel_introduction)
        // Returning after finish keeps initViews and initData from running without a room id.
        if (roomId.isNullOrBlank()) {
            Toast.makeText(this, getString(R.string.invalid_channel), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initViews()
        initData()
    }

    @SuppressLint("CheckResult")
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, "频道简介")
        ImageLoaders.roomAvatarLoader()
                .loadByUrl(this, "", findViewById<RoundedImageView>(R.id.ivAvatar)!!)
    }

    @SuppressLint("CheckResult")
    private fun initData() {
        // Without a preset, no domain checks are made and the channel info is requested right
        // away.
        if (preset == null) {
            getChannelInfo()
        } else {
            when (preset) {
                "public_chat" -> {
                    if (federation) {
                        // A federated public channel on the local host is treated like any local
                        // channel.
                        if (domain == Uri.parse(ServiceFactory.getInstance().options.apiURL).host) {
                            getChannelInfo()
                        } else {
                            // On another host, the name and description rows are hidden and the
                            // button joins through the session directly; this path has no throttle
                            // and no loading dialog.
                            findViewById<LinearLayout>(R.id.descriptionContainer)?.visibility = View.GONE
                            findViewById<LinearLayout>(R.id.nameContainer)?.visibility = View.GONE
                            RxView.clicks(findViewById<Button>(R.id.btnJoin))
                                    .subscribe {
                                        val currentSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                                        // On success it forwards with the requested roomId, not
                                        // the returned joinedRoomId; every failure only shows a
                                        // toast, so the user can tap again.
                                        currentSession!!.joinRoom(roomId, object : ApiCallback<String> {
                                            override fun onSuccess(joinedRoomId: String?) {
                                                Log.e(LOG_TAG, joinedRoomId)
                                                Toast.makeText(this@ChannelIntroductionActivity, "加入房间成功", Toast.LENGTH_LONG).show()
                                                forwardToRoom(roomId)
                                            }

                                            override fun onMatrixError(e: MatrixError?) {
                                                Log.e(LOG_TAG, e?.error)
                                                Toast.makeText(this@ChannelIntroductionActivity, "加入房间失败：${e?.error}", Toast.LENGTH_LONG).show()
                                            }

                                            override fun onNetworkError(e: Exception?) {
                                                Log.e(LOG_TAG, e?.localizedMessage)
                                                Toast.makeText(this@ChannelIntroductionActivity, "加入房间失败：${e?.localizedMessage}", Toast.LENGTH_LONG).show()
                                            }

                                            override fun onUnexpectedError(e: Exception?) {
                                                Log.e(LOG_TAG, e?.localizedMessage)
                                                Toast.makeText(this@ChannelIntroductionActivity, "加入房间失败：${e?.localizedMessage}", Toast.LENGTH_LONG).show()
                                            }

                                        })

                                    }
                        }
                    } else {
                        // A non-federated public channel can only be joined from the local host;
                        // otherwise only a toast is shown and the button stays unwired.
                        if (domain == Uri.parse(ServiceFactory.getInstance().options.apiURL).host) {
                            getChannelInfo()
                        } else {
                            Toast.makeText(this, "此公开频道不支持跨域加入", Toast.LENGTH_LONG).show()
                        }


                    }


                }
                "private_chat" -> {
                    // A private channel on another host gets its detail rows hidden and a toast,
                    // and the button is not wired here.
                    if (domain == Uri.parse(ServiceFactory.getInstance().options.apiURL).host) {
                        getChannelInfo()
                    } else {
                        findViewById<LinearLayout>(R.id.descriptionContainer)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.nameContainer)?.visibility = View.GONE
                        Toast.makeText(this, "此私密频道跨域加入", Toast.LENGTH_LONG).show()
                    }

                }

            }
        }
    }


    @SuppressLint("CheckResult")
    private fun getChannelInfo() {
        // The response is stored for joinChannel, and the layout is filled in from it inside the
        // success callback.
        getChannelApi().getChannelInfo(roomId)
                .asyncIO()
                .subscribe({ qrCodeChannelResp ->
                    Log.d(LOG_TAG, qrCodeChannelResp.toString())
                    this.qrCodeChannelResp = qrCodeChannelResp
                    val tvChannelName = findViewById<TextView>(R.id.tvName)
                    tvChannelName.text = qrCodeChannelResp.name
                    this@ChannelIntroductionActivity.topic = qrCodeChannelResp.topic
                    val tvInstruction = findViewById<TextView>(R.id.tvInstruction)
                    tvInstruction.text = getIntroduction()
                    // A null archived flag counts as not archived, so the button is enabled.
                    if (qrCodeChannelResp.archived == true) {
                        val btnJoin = findViewById<Button>(R.id.btnJoin)
                        btnJoin.isEnabled = false
                        btnJoin.text = getString(R.string.fc_archived_channel_can_not_join)
                        val tvType = findViewById<TextView>(R.id.tvType)
                        tvType.visibility = View.VISIBLE
                        tvType.text = getString(R.string.fc_room_type_channel_archived)
                    } else {
                        val btnJoin = findViewById<Button>(R.id.btnJoin)
                        btnJoin.isEnabled = true
                        btnJoin.text = getString(R.string.fc_join_the_channel)
                        // throttleFirst passes the first tap and drops taps for the next 2
                        // seconds, so a double tap sends one join request.
                        RxView.clicks(findViewById<Button>(R.id.btnJoin))
                                .throttleFirst(2, TimeUnit.SECONDS)
                                .subscribe({
                                    joinChannel()
                                }, {
                                    Log.e(LOG_TAG, "Click btnJoin : ${it.localizedMessage}")
                                })
                        // Order of precedence for the label: federated first, then public (label
                        // hidden), and anything else is private. For example, federate null with
                        // preset "private_chat" shows the private label.
                        if (qrCodeChannelResp.federate == true) {
                            val tvType = findViewById<TextView>(R.id.tvType)
                            tvType.visibility = View.VISIBLE
                            tvType.text = getString(R.string.fc_room_type_channel_share)
                        } else if (qrCodeChannelResp.preset == "public_chat") {
                            val tvType = findViewById<TextView>(R.id.tvType)
                            tvType.visibility = View.GONE
                            tvType.text = ""
                        } else {
                            val tvType = findViewById<TextView>(R.id.tvType)
                            tvType.visibility = View.VISIBLE
                            tvType.text = getString(R.string.fc_room_type_channel_private)
                        }

                    }

                }, {
                    // On failure the button keeps its layout defaults and is not wired.
                    Log.e(LOG_TAG, "getChannelInfo : ${it.localizedMessage}")
                    Toast.makeText(this, "获取频道信息失败", Toast.LENGTH_SHORT).show()
                })
    }

    @SuppressLint("CheckResult")
    private fun joinChannel() {

        // Dismisses the dialog before forwarding, because forwardToRoom finishes the activity.
        val enterRoom = { roomId: String ->
            loadingDialog.dismiss()
            forwardToRoom(roomId)
        }
        loadingDialog.show()
        // Already a member: go straight into the room
        if (ServiceFactory.getInstance().sessionManager.getCurrentSession().canEnterRoom(roomId)) {
            enterRoom(roomId)
            return
        }
        // Public channels use the plain join call; every other preset sends the inviter and the QR
        // flag.
        val joinSingle = if (qrCodeChannelResp?.preset == "public_chat") {
            getChannelApi().joinChannel(roomId)
        } else {
            getChannelApi().joinPrivateChannel(roomId, JoinChannelReq(inviteUserId, isQrCode))
        }
        // bindToLifecycle disposes the request at the lifecycle event that matches the one it was
        // subscribed in.
        joinSingle
                .compose(bindToLifecycle())
                .asyncIO()
                .subscribe({ joinData ->
                    joinData.message?.let {
                        // A non-empty server message is shown whatever the status.
                        if (it.isNotEmpty()) {
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Status 1 only closes the dialog and the screen stays open; any other status
                    // counts as joined, and the code waits for the room.
                    if (joinData.status == 1) {
                        loadingDialog.dismiss()
                    } else {
                        var disposable: Disposable? = null
                        // The disposable is assigned before the first tick, which comes 100 ms
                        // later, so the subscriber can dispose itself. The filter passes the first
                        // tick on which the session can enter the returned room. There is no
                        // timeout: polling stops on that tick or at DESTROY.
                        disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                                .filter {
                                    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                                    session.canEnterRoom(joinData.room_id)
                                }
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .asyncIO()
                                .subscribe({
                                    val currentSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                                    // Marks the room as read before entering, so it opens with no
                                    // unread count.
                                    currentSession!!.dataHandler.store.getRoom(joinData.room_id).markAllAsRead(null)

                                    enterRoom(joinData.room_id)
                                    // Stops the interval so later ticks cannot enter the room
                                    // again.
                                    disposable?.dispose()
                                }, {
                                    Log.e(LOG_TAG, "joinChannel : ${it.localizedMessage}")
                                })

                    }
                }, {
                    // Closes the dialog so the user can retry after the toast.
                    Log.e(LOG_TAG, "joinChannel : ${it.localizedMessage}")
                    loadingDialog.dismiss()
                    Toast.makeText(this, "加入失败", Toast.LENGTH_SHORT).show()
                })
    }

    /**
     * Dismisses first so the dialog's window does not outlive the activity.
     */
    override fun onDestroy() {
        loadingDialog.dismiss()
        super.onDestroy()
    }

    private fun forwardToRoom(roomId: String) {
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing room screen in the task.
        ARouter.getInstance().build("/finoroom/roomActivity")
                .withString("roomId", roomId)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(this)
        // The result is set before finish so that the caller receives the success extra.
        setResult(Activity.RESULT_OK, Intent().putExtra(JOIN_CHANNEL_SUCCESS, true))
        finish()
    }

    private fun getIntroduction(): String {
        return when {
            // For example, a topic of {"topic":"Hello"} shows Hello. A topic that is blank, is not
            // a JSON object, or has no "topic" key shows the no-introduction text.
            topic.isNullOrBlank() -> {
                getString(R.string.fc_there_is_no_introduction)
            }
            getChannelTopic().isNullOrBlank() -> {
                getString(R.string.fc_there_is_no_introduction)
            }
            else -> {
                // Not null here, because the previous branch ruled out null and blank; this call
                // parses the topic a second time.
                getChannelTopic()!!

            }
        }
    }

    private fun getChannelTopic(): String? {
        return try {
            // Callers reach this only after topic was found non-blank, and any parse exception is
            // caught and turned into null.
            val jsonElement = JsonParser().parse(topic!!)
            if (jsonElement.isJsonObject) {
                val joTopic = jsonElement.asJsonObject
                if (joTopic.has("topic")) {
                    joTopic.get("topic").asString()
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    companion object {
        private const val LOG_TAG = "ChannelIntroduction"
        /**
         * Key of the boolean extra that forwardToRoom returns to the caller.
         */
        private const val JOIN_CHANNEL_SUCCESS = "JOIN_CHANNEL_SUCCESS"
    }

}
