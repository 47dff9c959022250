package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.forward.ForwardCombine
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.matrix.getRoomTopicProperty
import com.syvonix.finochat.repository.matrix.isAdmin
import com.syvonix.finochat.repository.matrix.isBanTalk
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.RoomMediaChooser
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.syvonix.finochatmessage.chat.tools.RoomTypingHelper
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.views.WatermarkView
import java.util.ArrayList
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.util.JsonUtils

class RoomActivity : BaseActivity(),
        MessageListFragment.IOnScrollListener,
        MessageListFragment.IEventSyncListener,
        MessageListFragment.ILoadListener,
        RoomEditor {

    lateinit var mSession: MXSession
    lateinit var mRoom: Room
    lateinit var mRoomId: String
    lateinit var mUserId: String

    lateinit var mKeyBoard: EmoticonsKeyBoard
    lateinit var mUrlHelper: UrlHelper
    lateinit var mRetailLevel: String

    private lateinit var mRoomTypingHelper: RoomTypingHelper
    lateinit var mRoomMediaChooser: RoomMediaChooser
    private lateinit var mRoomMediasSender: RoomMediasSender

    private var mWatermark: WatermarkView? = null
    var mIsDirect: Boolean = false

    private var singleMember: RoomMember? = null


    private fun banTalk() {
        // Members who are not joined get no cover at all and keep the current input state.
        val member = mRoom.getMember(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
        if (member?.membership != RoomMember.MEMBERSHIP_JOIN) {
            return
        }
        // Admins are exempt from the talk ban, and the ban text takes precedence over the archived
        // text when both apply.
        val banned = isBanTalk(mRoom) && !isAdmin(mRoom)
        val archived = mRoom.state.archive
        val isBanTalk = banned || archived
        val text = when {
            banned -> getString(R.string.in_silence)
            archived -> "\u8be5\u9891\u9053\u5df2\u5f52\u6863"
            else -> ""
        }

        findViewById<TextView>(R.id.tv_cover).visibility = if (isBanTalk) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_cover).text = text
        mKeyBoard.editText.isFocusable = !isBanTalk
        // Any draft text is discarded and the soft keyboard hidden, so nothing typed stays in a
        // field that can no longer take focus.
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
        // True only for the matching pairs: a dispatch custom service with the dispatch bot, or a
        // bot custom service with the customer bot.
        return getRoomTopicProperty(mRoom).custService?.type == "dispatch" && botId == "dispatch-bot"
                || getRoomTopicProperty(mRoom).isBotCustomService && botId == "customer-bot"
    }

    private fun changeAudioPlayingTipVisibility(isShow: Boolean, isUserCS: Boolean) {
        val setGone = {
            showCurrentVoipText("通话中")
        }

        // When the tip is shown but isUserCS is false, the same text as the hidden case is
        // displayed.
        val setVisible = {
            if (isUserCS) {
                showCurrentVoipText("视频播放中")
            } else {
                setGone()
            }
        }
        when {
            isShow -> setVisible()
            else -> setGone()
        }
    }

    private fun checkRoomMemberEvent(event: Event) {
        if (event.roomId != mRoom.roomId) {
            return
        }
        if (event.type != "m.room.member") {
            return
        }
        // Only a member who left after being joined, and who was removed by someone else rather
        // than leaving on their own, reaches the cover handling below.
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
        // Only the current user's own removal locks the input, in the same way as banTalk.
        if (event.stateKey == ServiceFactory.getInstance().sessionManager.currentSession?.myUserId) {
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

    fun combine(list: ArrayList<Event>) {
        // An empty selection sends nothing.
        if (list.isEmpty()) {
            return
        }

        val forwardEvents = ArrayList<Event>()
        val descriptions = ArrayList<String>()

        list.forEach {
            val itemCopy = it.deepCopy()
            // The sender name is set on the deepCopy result rather than on the selected event.
            itemCopy.finSenderName = RemarkManager.globalDisplayName(itemCopy.sender)
            forwardEvents.add(itemCopy)

            val builder = StringBuilder()
            // Each description lines up with its event by index, e.g. "Alice: " plus the matchType
            // label; a missing msgtype counts as m.text, and a null label falls back to body, then
            // to "".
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

        var type = ""
        val name = RoomUtils.getRoomDisplayName(this, mSession, mRoom, 2)
        if (mIsDirect) {
            // A direct room gets the suffix only when exactly two members are joined; otherwise
            // type stays empty.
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


        val manager = ARouter.getInstance().navigation(IForwardManager::class.java)
        manager.sendForward(
                this, ForwardCombine(
                combineMessage.toJson(),
                mRoomId
        ))
    }
}
