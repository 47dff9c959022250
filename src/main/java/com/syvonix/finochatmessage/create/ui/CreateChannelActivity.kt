/*
 * Creates a chat channel from a name, an optional purpose and a chosen channel type. onCreate sets
 * up the type selector, or pins the type to private when the app config allows only private
 * channels, and adds a name check that runs when the name field loses focus. The menu item with id
 * 1 calls createChannel, which builds a request from channelType and the inputs, sends it to the
 * channel API, adjusts the new room once it is ready, and then either returns the room id to the
 * caller or opens the room. channelType is the shared state every step reads, and it is replaced
 * by ChannelTypeActivity's result in onActivityResult.
 */
package com.syvonix.finochatmessage.create.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.components.utils.onHttpError
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.loadingDialog
import com.syvonix.finochat.modules.custom.toggleVisibility
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomTopic
import com.syvonix.finochat.repository.matrix.waitReady
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.create.bean.CreationContent
import com.syvonix.finochatmessage.model.CheckChannelRsp
import com.syvonix.finochatmessage.model.CreateChannelReq
import com.syvonix.finochatmessage.model.CreateChannelRsp
import com.syvonix.finochatmessage.rest.getChannelApi

import io.reactivex.Single

import kotlinx.android.synthetic.main.fc_activity_create_channel.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivityForResult

import com.google.gson.JsonPrimitive

import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.message.Signal

class CreateChannelActivity : BaseActivity() {
    companion object {
        const val TAG = "CreateChannelActivity"

        const val EXTRA_CREATED_CHANNEL_ID = "EXTRA_CREATED_CHANNEL_ID"
        const val EXTRA_CREATED_CHANNEL_NAME = "EXTRA_CREATED_CHANNEL_NAME"

        const val EXTRA_SET_RESULT_CHANNEL_ID = "EXTRA_SET_RESULT_CHANNEL_ID"
    }

    /**
     * Pairs each channel type with two string resources: first is the type's title, second its
     * intro text, shown in channel_type_name and channel_description.
     */
    private val channelDescription = mapOf(
        ChannelType.PUBLIC to (R.string.public_channel to R.string.public_channel_intro),
        ChannelType.PRIVATE to (R.string.private_channel to R.string.private_channel_intro),
        ChannelType.SHARE to (R.string.share_channel to R.string.share_channel_intro)
    )

    /**
     * Starts as PRIVATE; onBackPressed treats PRIVATE with both text fields empty as an unedited
     * form.
     */
    private var channelType: ChannelType = ChannelType.PRIVATE

    /**
     * Returns false and shows a toast when the name is blank after trimming, so a name of only
     * spaces is rejected the same as an empty one.
     */
    private fun checkInput(): Boolean {
        val context = this@CreateChannelActivity
        val name = context.channelName.text.trim().toString()
        if (name.isEmpty()) {
            Toast.makeText(context, "请填写频道名称", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Sends the trimmed name with a "#" prefix, the same form createChannel submits, so the check
     * matches the name that would be created.
     */
    private fun checkName(): Single<CheckChannelRsp> =
        with(getChannelApi()) {
            checkChannelName("#" + channelName.text.trim().toString()).asyncIO()
        }

    private var isNameChecked = true

    @SuppressLint("CheckResult")
    private fun createChannel() {
        if (!checkInput()) return
        // PUBLIC and SHARE both use the "public_chat" preset, but visibility below is "public"
        // only for PUBLIC, so a SHARE channel pairs a public_chat preset with private visibility.
        val preset =
            if (channelType == ChannelType.PUBLIC || channelType == ChannelType.SHARE) "public_chat" else "private_chat"
        val visibility = if (channelType == ChannelType.PUBLIC) "public" else "private"
        // The topic object takes the purpose text and goes into the request as its toString form.
        val topic = RoomTopic("")
        topic.topic = purpose.text.toString()
        // shareable is true only for SHARE; isChannel is always true here.
        val content = CreationContent(shareable = channelType == ChannelType.SHARE, isChannel = true)
        val name = channelName.text.toString().trim()
        // onLoading shows and hides this dialog as the request starts and ends.
        val loading = loadingDialog("创建中")
        val req = CreateChannelReq(
            visibility, preset, "#$name",
            creation_content = content, topic = topic.toString()
        )
        getChannelApi().createChannel(req)
            .asyncIO()
            .bindToLifecycleSafely(this)
            .onLoading { loading.toggleVisibility(it) }
            .onHttpError {
                if (it.code() == 400) {
                    Toast.makeText(this, "频道名已被使用", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "当前服务器繁忙，请稍候再试", Toast.LENGTH_SHORT).show()
                }
            }
            .subscribe({ rsp: CreateChannelRsp ->
                val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                // getRoom can return null, and then the power-level and purpose steps are skipped,
                // but the result, navigation and finish still run.
                val room = session.dataHandler.getRoom(rsp.room_id)
                room?.waitReady {
                    // Shared channels get the share permission in their power levels
                    if (channelType == ChannelType.SHARE) {
                        // The power levels are read, flagged, written back to the room state and
                        // then pushed to the server; the SimpleApiCallback does nothing with the
                        // outcome.
                        val powerLevels = room.state.powerLevels
                        powerLevels.share_to_WX = true
                        room.state.powerLevels = powerLevels
                        room.updateUserPowerLevels(null, 0, SimpleApiCallback())
                    }
                    // Post the channel purpose as the first message, mentioning everyone
                    if (purpose.text.trim().isNotEmpty()) {
                        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
                        // The text starts with the localized at-all label, and the Signal carrying
                        // "@all" marks the message as a mention of everyone.
                        MessageSendService(currentSession, room).sendTextMessage(
                            "@${getString(R.string.at_all)} ${purpose.text.trim()}",
                            signals = listOf(Signal("@", JsonPrimitive("@all")))
                        )
                    }
                }
                // With the extra set, the caller gets RESULT_OK with the room id and the trimmed
                // name without its "#" prefix; otherwise the new room is opened directly.
                if (intent.getBooleanExtra(EXTRA_SET_RESULT_CHANNEL_ID, false)) {
                    setResult(
                        RESULT_OK, Intent()
                            .putExtra(EXTRA_CREATED_CHANNEL_ID, rsp.room_id)
                            .putExtra(EXTRA_CREATED_CHANNEL_NAME, name)
                    )
                } else {
                    RoomActivity.start(this, rsp.room_id)
                }
                Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show()
                StatisticsManager.onEvent("done", "msg_shortcuts_channal")
                finish()
            }, {
                Log.e(TAG, "createChannel", it)
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_create_channel)
        initToolBar(toolbar)
        // When the config allows more than private channels, tapping the type row opens the
        // selector with request code 1 and the current type's name.
        if (!ServiceFactory.getInstance().options.appConfig.channel.onlySupportPrivateChannel) {
            val channelTypeView = findViewById<RelativeLayout>( R.id.channel_type)
            channelTypeView.setOnClickListener{
                startActivityForResult<ChannelTypeActivity>(1, "channelType" to channelType.name)
            }
        } else {
            // Only private channels are supported: hide the channel type selector
            channelType = ChannelType.PRIVATE
            // The fallback 0 is never used here because the map holds PRIVATE.
            icon.visibility = View.GONE
            channel_type_name.setText(channelDescription[channelType]?.first ?: 0)
            channel_description.setText(channelDescription[channelType]?.second ?: 0)
        }
        // The server name check runs only when focus leaves a non-blank name and the type is
        // PUBLIC; a status other than 1 shows the server's message.
        channelName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && checkInput()) {
                if (channelType == ChannelType.PUBLIC) {
                    checkName().subscribe({
                        isNameChecked = it.status == 1
                        if (it.status != 1) Toast.makeText(this, it.message, Toast.LENGTH_SHORT)
                            .show()
                    }, {
                        Log.e(TAG, "checkName", it)
                    })
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Id 1 matches the only item added in onCreateOptionsMenu.
            1 -> createChannel()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The button label depends on whether the caller asked for the created channel id back.
        menu.add(
            0, 1, 0, if (intent.getBooleanExtra(EXTRA_SET_RESULT_CHANNEL_ID, false)) {
                "创建并发送"
            } else {
                "创建"
            }
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            // The request code is not checked, so any RESULT_OK result is read as a type; data
            // must be non-null and its "channelType" extra must exactly name a ChannelType or
            // valueOf throws.
            channelType = ChannelType.valueOf(data!!.getStringExtra("channelType"))
            // getValue cannot fail here because all three types have an entry.
            val description = channelDescription.getValue(channelType)
            channel_type_name.setText(description.first)
            channel_description.setText(description.second)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // 未编辑内容,不需要弹窗
        if (channelType == ChannelType.PRIVATE && channelName.text.length <= 0 && purpose.text.length <= 0) {
            super.onBackPressed()
            return
        }
        // Any edit, including choosing a non-private type, asks for confirmation; OK leaves
        // through super.onBackPressed and the negative button keeps the screen open.
        alert {
            message = "是否取消创建?"
            positiveButton(android.R.string.ok) { super.onBackPressed() }
            negativeButton(android.R.string.no) {}
        }.show()
    }
}
