package com.syvonix.finochatmessage.chat.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.crypto.CloudSecretManager
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.message.MessageLimitManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.listener.ShowInvitePopWindowEvent
import com.syvonix.finochatmessage.chat.tools.AudioRecorderHelper
import com.syvonix.finochatmessage.chat.tools.InviteBottomPopWindow
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.utility.views.WatermarkView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.db.MXLatestChatMessageCache
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class RoomActivity : BaseActivity(),
    MessageListFragment.IOnScrollListener,
    MessageListFragment.IEventSyncListener,
    MessageListFragment.ILoadListener,
    RoomEditor {

    private lateinit var mSession: MXSession
    private lateinit var mRoom: Room
    internal lateinit var mRoomId: String
    private lateinit var mUserId: String
    private var mLatestChatMessageCache: MXLatestChatMessageCache? = null
    internal var mIsDirect: Boolean = false
    private var mCallId: String? = null

    internal var mFragment: MessageListFragment? = null

    internal lateinit var mKeyBoard: EmoticonsKeyBoard

    private var mReadMarkerManager: ReadMarkerManager? = null

    private lateinit var mWatermark: WatermarkView

    private lateinit var mRoomMediasSender: RoomMediasSender

    private var mEventId: String? = null
    private var dividerRow: MessageRow? = null

    private fun initMediaSender(savedInstanceState: Bundle?) {
        val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache
        mRoomMediasSender = RoomMediasSender(this, mFragment, mediaCache)
        // Saved state is applied before resuming, so the resume acts on what was saved.
        mRoomMediasSender.onRestoreInstanceState(savedInstanceState)
        mRoomMediasSender.resumeResizeMediaAndSend()
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // The voice recorder is wired up only when the licence enables voice messages. Otherwise
        // the switch to it is hidden.
        if (finoLicenseService.feature.isVoiceMessage) {
            val voiceButton = mKeyBoard.buttonVoice
            val audioRecorderHelper = AudioRecorderHelper(this, mRoomMediasSender, voiceButton)
            audioRecorderHelper.init()
        } else {
            mKeyBoard.voiceSwitchButton.visibility = View.GONE
        }
    }

    private fun initMessageFragment() {
        val fragmentManager = supportFragmentManager
        // After the activity is recreated, the fragment manager may already hold the list
        // fragment. It is then reused with refreshed arguments instead of being added a second
        // time.
        val oFragment = fragmentManager.findFragmentByTag("TAG_MESSAGES_LIST_FRAGMENT")
        mFragment = oFragment as? MessageListFragment
        val clContainer = findViewById<RelativeLayout>(R.id.msg_container)
        // Index 1 puts the watermark just above the container's first child.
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

    private fun initReadMarker() {
        // A read marker manager is created only for a live timeline with a stored summary, so it
        // may stay null.
        if (mRoom.liveTimeLine != null && mRoom.liveTimeLine.isLiveTimeline && mSession.dataHandler.store.getSummary(mRoomId) != null)
            mReadMarkerManager = ReadMarkerManager(this, mFragment!!, mRoom, null)

        val summary = mSession.dataHandler.store.getSummary(mRoomId)

        var readReceiptEventId: String? = null
        // The receipt id is captured once here, so the click handler looks for the receipt as it
        // was at setup, not any later one.
        summary?.let {
            readReceiptEventId = it.readReceiptEventId
        }
        summary?.let {
            // The unread banner appears only above 10 notifications: a count of 11 shows it, 10
            // does not.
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
                        val allRow = dataSource?.allRows
                        allRow?.let {
                            run {
                                // Stops at the first row whose event id equals the read receipt.
                                for ((i, row) in allRow.withIndex()) {
                                    if (row.event.eventId == readReceiptEventId) {
                                        indexOf = i
                                        break
                                    }
                                }
                            }
                        }

                        // This divider message is built locally with the current user as sender
                        // and is only inserted into the list.
                        val content = Message()
                        content.msgtype = "m.divider"
                        content.body = getString(R.string.below_new_messages)

                        val event = Event(content, mUserId, mRoomId)
                        val row = MessageRow(event, mRoom.state)
                        // indexOf is only set when a loaded row matches the read receipt, so null
                        // means that event is not in the current list. The list is then rebuilt
                        // around it, and the divider row is kept in dividerRow rather than
                        // inserted now.
                        if (indexOf == null || indexOf == -1) {
                            // The read receipt is not loaded: reopen the list around it
                            mEventId = readReceiptEventId
                            dividerRow = row
                            val oldFragment = mFragment
                            mFragment = MessageListFragment.newInstance(mUserId, mRoomId, R.layout.fragment_message_list, mEventId)
                            // The read marker manager and media sender hold a fragment reference,
                            // so both are pointed at the new fragment before the old one is
                            // replaced.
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
                                    // Inserting at the matched index places the divider above the
                                    // last-read event and pushes that row down by one.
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

    private fun initSession(): Boolean {
        var session: MXSession? = ServiceFactory.getInstance().sessionManager.currentSession
        // Returns false before any lateinit field is set when there is no current session or the
        // room is unknown.
        if (null == session) {
            return false
        }

        mSession = session
        mLatestChatMessageCache = ServiceFactory.getInstance().sessionManager.defaultLatestChatMessageCache
        mUserId = mSession.credentials.userId
        mRoomId = intent.getStringExtra("roomId")

        var room: Room? = mSession.dataHandler.getRoom(mRoomId, false)
        if (null == room) {
            return false
        }

        mRoom = room!!
        mEventId = intent.getStringExtra("eventId")

        // Opening a room clears its "delete" tag.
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

        // Only ShowInvitePopWindowEvent items pass, and each one shows a new invite pop window.
        // The subscription is held by onDestroyDisposer.
        onDestroyDisposer.a(RxBus.asObservable()
            .filter { it is ShowInvitePopWindowEvent }
            .cast(ShowInvitePopWindowEvent::class.java).bindToLifecycle(this)
            .subscribe(object : Consumer<ShowInvitePopWindowEvent> {
                override fun accept(t: ShowInvitePopWindowEvent?) {
                    val applyAnimation = InviteBottomPopWindow(this@RoomActivity)
                    applyAnimation.show()
                }
            }))

        return true
    }

    companion object

}
