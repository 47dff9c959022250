package com.syvonix.finochatmessage.chat.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.model.contact.profile.QQRemark
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AssistAdapter
import com.syvonix.finochatmessage.chat.convoui.ConvActionHandler
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.model.convo.assist.AssistItem
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.RoomMember

class RoomActivity : BaseActivity(),
        MessageListFragment.IOnScrollListener,
        MessageListFragment.IEventSyncListener,
        MessageListFragment.ILoadListener,
        RoomEditor {

    private lateinit var mAssistAdapter: AssistAdapter

    private lateinit var mAssistRecyclerView: RecyclerView

    var mFragment: MessageListFragment? = null

    private lateinit var mRoom: Room

    private lateinit var mSession: MXSession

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
                    // Any returned code marks the user as authenticated, even a code that adds no
                    // text below.
                    mRoom.userAuthenticated = str.size != 0
                    findViewById<TextView>(R.id.user_verified).visibility = if (mRoom.userAuthenticated) View.VISIBLE else View.GONE

                    if (isClick) {
                        // An ascending sort makes the lines follow code order, whatever order the
                        // server returns.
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

                        // An empty list, or only unknown codes, leaves the text blank, so a
                        // placeholder line is shown instead.
                        if (verifyAction.isBlank()) {
                            verifyAction += "\n暂时没有验证信息"
                        }
                        val tv_content = layoutInflater.inflate(R.layout.view_toast_white_text, null)
                        tv_content.findViewById<TextView>(R.id.tvContent).text = verifyAction
                        var toast = Toast.makeText(this, verifyAction, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        // The inflated layout replaces the default toast view, so the text appears
                        // through tvContent.
                        toast.view = tv_content
                        toast.show()

                    }


                }, { it.printStackTrace() })
    }

    /*
     * 获取备注
     * */
    private fun getname(context: Context?, room: Room): String {
        // A null context gives "", the same result as having no remark.
        if (context == null) {
            return ""
        }
        val sharedPreferences = context.getSharedPreferences(
                      "pref_persist",
                      Context.MODE_PRIVATE
              )
        val string = sharedPreferences.getString("pref_remark", "")
        Log.i("ttt", "1111：$string")
        // An empty or missing pref_remark parses to null, so the lookup returns "".
        val stringFromShared = Gson().fromJson(string, object : TypeToken<HashMap<String, QQRemark>>() {}.type) as HashMap<String, QQRemark>?
        if (stringFromShared != null) {
            Log.i("ttt", "2222：${room.topic}")
            val from = RoomSummaryUtils.getTopic(room.topic)
            val string1 = sharedPreferences.getString("pref_qq_state", "")
            val stringFromShared1 = Gson().fromJson(string1, QQState::class.java).qq
            // When the own QQ id from pref_qq_state occurs in the topic's qqid, every occurrence
            // of it is removed from the qqid.
            val qqid = if (from.qqid.contains(stringFromShared1)) {
                from.qqid.replace(stringFromShared1, "")
            } else {
                from.qqid
            }
            // The key must match those saved in pref_remark. For example, qqid "123:456" becomes
            // "@qq_123456" followed by the fixed suffix.
            val key = "@qq_${qqid.replace(":", "")}:qa.sumscope.pc.com"
            Log.i("ttt", "key：$key")
            return if (stringFromShared.containsKey(key)) {
                stringFromShared.get(key)?.remarkName.toString()
            } else {
                ""
            }
        }
        return ""
    }

    //身份确认提示语
    private fun identityConfirmationMessage(member: RoomMember) {
        val name: String
        // An empty result means no remark is stored, so the room display name is used instead.
        if (getname(this@RoomActivity, mRoom) != "") {
            findViewById<TextView>(R.id.single_chat_statement_text).text = "开始和${getname(this@RoomActivity, mRoom)}聊天"
            name = getname(this@RoomActivity, mRoom)
        } else {
            findViewById<TextView>(R.id.single_chat_statement_text).text = "开始和${RoomUtils.getRoomDisplayName(this, mSession, mRoom, 1)}聊天"
            name = RoomUtils.getRoomDisplayName(this, mSession, mRoom, 1)
        }
        val orgName = AppUtils.getOrganizationName(member.userId)
        val message = "请确认对方是否是${orgName.replace("@", "")}的$name 发送十条消息将自动确认"

        mFragment?.let {
            it.messageSendService?.sendRoomHintMessage(message)
        }

        // The send time is stored under a key built from the room id.
        // identityConfirmationMessageSend reads this same key, and commit writes it before
        // returning.
        getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).edit().putLong("${mRoom.roomId}_identityConfirmationMessage", System.currentTimeMillis()).commit()
    }

    //判断是否发送过身份提示语
    private fun identityConfirmationMessageSend(): Boolean {
        val lastMessageTime = getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).getLong("${mRoom.roomId}_identityConfirmationMessage", 0)
        val todayZero = AppUtils.getTodayZero()
        // Returns true only if the hint was stored after the start of today. The hint is therefore
        // sent at most once per room per day. A missing entry reads as 0 and counts as not sent.
        if (lastMessageTime > todayZero) {
            return true
        } else {
            return false
        }
    }

    private fun initAssistView() {
        mAssistAdapter = AssistAdapter(this)
                .setAssistListener(object : AssistAdapter.AssistClickListener {
                    override fun onClick(message: ConvoMessage, item: AssistItem) {

                        // The assist row is hidden first, on both the link path and the reply
                        // path.
                        mAssistRecyclerView.visibility = View.GONE
                        // jump link
                        item.params?.href?.takeIf { !it.isBlank() }?.let {
                            WebViewActivity.start(this@RoomActivity, it)
                            // A link click returns here, so no reply is sent and no action is
                            // handled.
                            return
                        }
                        // send message
                        mFragment!!.messageSendService.sendConvoReply(
                                message,
                                item.title,
                                item.type,
                                item.params.action
                        )

                        // The action handler runs only after the reply is sent, and only when the
                        // item has an action.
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
        // The horizontal orientation lays out the assist items in a single scrolling row.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        mAssistRecyclerView = findViewById(R.id.room_convo_assist)
        mAssistRecyclerView.layoutManager = layoutManager
        mAssistRecyclerView.adapter = mAssistAdapter
    }
}
