package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.view.setCornerRadius
import com.syvonix.finochat.model.account.AuthenticationUserInfo
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.getRoomTopicProperty
import com.syvonix.finochat.repository.matrix.getRoomType
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.getOrganizationName
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AssistAdapter
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ChannelHelper
import com.syvonix.finochatmessage.chat.tools.RemindHelper
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.utility.utils.selectabletexthelper.TextLayoutUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils
import sj.keyboard.widget.EmoticonsEditText

class RoomActivity : BaseActivity(),
        MessageListFragment.IOnScrollListener,
        MessageListFragment.IEventSyncListener,
        MessageListFragment.ILoadListener,
        RoomEditor {
    private var isIgnoreTextUpdate = false
    lateinit var mChannelHelper: ChannelHelper
    private lateinit var mEditText: EmoticonsEditText
    private var mFragment: MessageListFragment? = null
    lateinit var mPromptManager: RoomPromptManager
    lateinit var mRemindHelper: RemindHelper
    private lateinit var mRoom: Room
    private lateinit var mUserId: String

    private fun showNewMessage(cnt: Int) {
        val newMessage = findViewById<LinearLayout>(R.id.new_message)
        newMessage.visibility = View.VISIBLE
        // The tag marks the banner as showing a new-message count.
        newMessage.tag = "new"
        val params = newMessage.layoutParams as RelativeLayout.LayoutParams
        // Pins the banner to the bottom of the parent layout.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        newMessage.requestLayout()
        findViewById<ImageView>(R.id.new_message_icon).setImageResource(R.drawable.sdk_ic_chevrons_down)
        findViewById<TextView>(R.id.new_message_text).text = cnt.toString()
        // Tapping hides the banner and jumps the list to the newest message.
        newMessage.setOnClickListener {
            findViewById<LinearLayout>(R.id.new_message).visibility = View.GONE
            mFragment?.scrollToBottom()
        }
    }

    private fun transOrder() {
        // Sends an empty id when the room topic has no customer-service order.
        StatisticsManager.onEvent("click", "msg_room_transfer", arrayOf("id" to (getRoomTopicProperty(mRoom).custService?.orderId
                ?: "")))
    }

    private lateinit var mAssistRecyclerView: RecyclerView
    private lateinit var mAssistAdapter: AssistAdapter

    private fun updateSingleChatOnlineUI(string: String? = "offline") {
        val vRedDot = findViewById<View>(R.id.vRedDot)
        val tvOnlineStatus = findViewById<TextView>(R.id.tvOnlineStatus)
        when {
            // Only these two values show as online; null or any other value is shown as offline.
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
     * 单聊会话的自动声明
     */
    private var isAddAutoFooter: Boolean = false
    fun addAutoFooter() {
        // Only single-chat rooms get the statement footer; any other room type returns before any
        // request is made.
        if (getRoomType(mRoom) != context.getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) return
        val client = FinoChatClient.getInstance()
        val sessionManager = client.sessionManager
        val session = sessionManager.createSession(sessionManager.currentSession.homeServerConfig)
        // Takes the last member who is not the current user; an empty RoomMember with no userId
        // makes the run block below skip the request.
        val roomMember = mRoom.members.lastOrNull {
            it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        } ?: RoomMember()
        val mImHostUrl = AppUtils.getOrganizationName(mUserId)
        val member = AppUtils.getOrganizationName(roomMember.userId)
        // Members whose user ids give the same organization name as the current user never get the
        // statement.
        if (mImHostUrl == member) return
        roomMember.userId?.run {
            RetrofitUtil.apiService()
                    .getSingleChatStatementTags(this, session.credentials.authorization)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ tagResponse ->
                        val existSingleChat = tagResponse.tags?.run {
                            // The footer is only considered when the returned tags include the
                            // single-chat statement tag.
                            size != 0 && contains("单聊声明")
                        } ?: false
                        if (!existSingleChat) return@subscribe
                        val token = "${mRoom.roomId}_authentication"
                        // This key format and preference file must match the ones written after
                        // auto-confirmation, or a confirmed room would be prompted again.
                        val deadLine = context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
                                .getLong(token, 0L)
                        // The stored value is the time of the last confirmation, so a confirmation
                        // made after today's midnight suppresses the prompt until the next day.
                        if (deadLine > AppUtils.getTodayZero()) return@subscribe //在deadLine时间前已确认
                        val msgs = mFragment?.messageAdapter?.messageRows?.takeIf { it.isNotEmpty() }
                                ?: return@subscribe
                        var oneSelfCount = 0
                        var oneOtherCount = 0
                        var timeline = 0L

                        for (msg in msgs) {
                            // Only messages sent after today's midnight count toward either
                            // threshold.
                            if (msg.event.originServerTs <= AppUtils.getTodayZero()) continue
                            // Any sender other than the chosen member counts as the current user's
                            // side.
                            if (msg.event.sender == roomMember.userId) oneOtherCount++ else oneSelfCount++
                            if (oneOtherCount >= 3 && oneSelfCount >= 3) {
                                // Records the time at which both sides first reached three
                                // messages; the second count starts strictly after it.
                                timeline = msg.event.originServerTs
                                break
                            }
                        }

                        Log.d("nell88-1", "nell-oneSelfCount: $oneSelfCount, oneOtherCount: $oneOtherCount")
                        if (oneSelfCount >= 3 && oneOtherCount >= 3) {
                            // Guards against adding a second footer when the tag request completes
                            // more than once.
                            if (!isAddAutoFooter()) {
                                setAddAutoFooter(true)
                                mFragment?.messageAdapter?.addFooterRow(
                                        MessageRow(Event().apply {
                                            this.type = "m.room.ext.chatwith"
                                            this.content = JsonUtils.toJson(Message().apply {
                                                this.body = mRoom.members.filter {
                                                    it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                                                }.first().let { member ->
                                                    "请确认对方是否是${getOrganizationName(member.userId).replace("@", "")}的${
                                                    member.getName(mSession)
                                                    }，聊天超过10条后自动确认"
                                                }
                                            })
                                            this.originServerTs = System.currentTimeMillis()
                                            this.sender = mSession.myUserId
                                            this.roomId = mRoomId
                                            this.mSentState = Event.SentState.SENT
                                            // The footer event exists only locally, so it needs a
                                            // generated id instead of a server one.
                                            this.createDummyEventId()
                                        }, mRoom.state))
                            }

                            var selfCount = 0
                            var otherCount = 0
                            for (msg in msgs) {
                                // Example: with three messages each before the timeline, five more
                                // from each side after it (ten in all) trigger auto-confirmation,
                                // matching the footer text.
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
                                        }, {
                                        })
                                // Once the member is auto-confirmed the statement footer is
                                // dropped.
                                mFragment?.messageAdapter?.removeAllFooter()

                                val token = "${mRoomId}_authentication"
                                // commit writes synchronously, so the confirmation time is stored
                                // before the next check reads it.
                                getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
                                        .edit()
                                        .putLong(token, System.currentTimeMillis())
                                        .commit()
                            }
                        }
                    }
                    ) {
                    }
        }
    }

    /**
     * Returns false when the room state is missing, but true when only the power levels are
     * missing.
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
     * Returns an empty string when the query gives no cursor or no rows; the cursor is closed in
     * both row cases.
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

    override fun getEditText(): EditText {
        return mEditText
    }

    fun notifyAssist(message: ConvoMessage) {
        mAssistRecyclerView.visibility = View.VISIBLE
        mAssistAdapter.refresh(message)
        // Marks the room as read whenever the assist list is refreshed.
        mRoom.sendReadReceipt()
    }
}
