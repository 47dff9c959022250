package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.utils.hasMarkdownNode
import com.syvonix.finochat.components.utils.markwon
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.matrix.getRoomType
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.repository.stock.StockManager
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.MD5Utils
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.model.convo.linear.ConvLinearLayout
import com.syvonix.finochatmessage.model.convo.linear.LinearLayoutParams
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.models.LayoutDisplay
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.syvonix.utility.views.WatermarkView
import com.syvonix.finochat.sdkcommon.R
import com.google.gson.JsonParser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.RoomMember

import sj.keyboard.widget.EmoticonsEditText

class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener, MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {

    lateinit var mRoom: Room

    lateinit var mUserId: String

    lateinit var mUrlHelper: UrlHelper

    var mFragment: MessageListFragment? = null

    private var mLockScrollBottom = true
    private var mReadMarkerManager: ReadMarkerManager? = null
    private var isResume: Boolean = false
    private lateinit var mWatermark: WatermarkView
    private var mLatestDisplayedEvent: Event? = null

    private lateinit var mAssistRecyclerView: RecyclerView

    lateinit var mEditText: EmoticonsEditText

    fun sendSingleChatMessage(action: () -> Unit) {
        val roomType = getRoomType(mRoom)
        if (roomType == context.getString(R.string.fc_chat)) {
            val allMember = mRoom.getMembers()
            var member = RoomMember()
            for (roomMember in allMember) {
                val myUserId = roomMember.getUserId()
                val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
                if (myUserId != currentSession.myUserId) {
                    member = roomMember
                }
            }
            if (member.getUserId() == null) {
                val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
                member.setUserId(currentSession.myUserId)
            }
            if (AppUtils.getOrganizationName(mUserId) == AppUtils.getOrganizationName(member.getUserId())) {
                action()
                return
            }
            val sessionManager = FinoChatClient.getInstance().sessionManager
            val mxSession = sessionManager.createSession(sessionManager.currentSession.homeServerConfig)
            val sharedPreference =
                getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            val key1 =
                MD5Utils.getMD5String(member.getUserId() + AppUtils.getApiURL(this) + "single_chat_statement_send_system_last" + mRoom.getRoomId())
            val lastLoginTime = sharedPreference.getLong(key1, 0)

            // The statement is sent at most once per day and room
            if (lastLoginTime < AppUtils.getTodayZero()) {
                val disposable = RetrofitUtil.apiService().getSingleChatStatementTags(loginUserId = FinoChatClient.getInstance().accountManager().loginUserId(),
                    auth = mxSession.credentials.authorization)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.tags.isNotEmpty()) {
                            var hit = false
                            for (i in it.tags.indices) {
                                if (it.tags[i] == "单聊声明") {
                                    hit = true
                                    break
                                }
                            }
                            if (hit) {
                                val userName = StringBuilder()
                                userName.append("你好,我是")
                                    .append(
                                        AppUtils.getOrganizationName(ServiceFactory.getInstance().sessionManager.currentSession!!
                                            .myUserId).replace("@", ""))
                                    .append('的')
                                    .append(ServiceFactory.getInstance().sessionManager.currentSession!!.getMyUser().displayname)
                                mFragment?.messageSendService?.sendTextMessage(userName.toString(), null, null, null, null, "text/identity")
                                sharedPreference.edit().putLong(key1, System.currentTimeMillis()).commit()
                            }
                        }
                        action()
                    }, {
                        it.printStackTrace()
                        action()
                    })
            } else {
                action()
            }
        } else {
            action()
        }
    }

    fun sendStockMessage() {
        val matchMessage = mEditText.text.toString()
        val stocks = StockManager.findStocks(matchMessage)

        val layout = ConvLinearLayout()
        layout.display = LayoutDisplay().apply {
            type = "inplace"
        }
        layout.type = "linear"
        layout.title = "linear"
        layout.params = LinearLayoutParams().apply {
            border = 0
            widgets = mutableListOf<BaseWidget>(
                Widget().apply {
                    title = matchMessage
                    type = "hypertext"
                    params = Widget.WidgetParams()
                },
                Widget().apply {
                    title = ""
                    type = "line"
                    params = Widget.WidgetParams().apply {
                        color = "#d9d9d9"
                    }
                }
            ).apply {
                addAll(stocks.map {
                    Widget().apply {
                        title = "$" + it.code + " " + it.name
                        type = "item"
                        params = Widget.WidgetParams().apply {
                            color = "#d9d9d9"
                            href = String.format(
                                ServiceFactory.getInstance().options.apiURLTrimmed + "/webapps/pages/stockdetail?code=%s&market=%s&staffId=%s",
                                it.code,
                                it.market,
                                mUserId
                            )
                            action = "href"
                        }
                    }
                })
            }
        }


        val uiMessage = ConvoMessage()
        uiMessage.msgtype = "fc.convo.ui"
        uiMessage.layout = layout
        uiMessage.body = matchMessage

        mFragment?.messageSendService?.send(uiMessage, object : ApiCallback<Void> {
            override fun onSuccess(info: Void?) {
                val stocksStr = stocks.map { "${it.code} ${it.name}" }.joinToString(",")
                StatisticsManager.onEvent("done", "msg_room_stock", "id" to mRoomId, "content" to stocksStr)
            }
            override fun onNetworkError(e: Exception?) {

            }

            override fun onMatrixError(e: MatrixError?) {

            }

            override fun onUnexpectedError(e: Exception?) {

            }
        })
        mEditText.setText("")
    }

    fun sendTextMessage() {
        val matchMessage = mEditText.text.toString()
        val document = markwon(this).parse(matchMessage)
        sendMessage(matchMessage, null, if (document.hasMarkdownNode()) "markdown" else null)
        mEditText.setText("")
    }

    fun sendUrlMessage() {
        val content = mEditText.text.toString()
        if (TextUtils.isEmpty(content.trim { it <= ' ' })) {
            Toast.makeText(this, "不能发送空白消息", Toast.LENGTH_SHORT).show()
            return
        }
        val msg = mUrlHelper.getBody()
        val title = mUrlHelper.getTitle()
        val description = mUrlHelper.getDescription()
        val domain = mUrlHelper.getDomain()
        val url = mUrlHelper.getUrl()
        val image = mUrlHelper.getImage()
        mFragment!!.messageSendService.sendUrlMessage(msg, title, description, domain, url, image, "")
        mEditText.setText("")
    }

    private fun setWatermark(watermark: String?) {
        if (TextUtils.isEmpty(watermark)) {
            return
        }
        try {
            val watermarkObject = JsonParser().parse(watermark).asJsonObject
            if (!watermarkObject.has("isWaterMark")) {
                return
            }
            mWatermark.visibility = if (watermarkObject.get("isWaterMark").asBoolean) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showMessageRow(row: MessageRow, animate: Boolean) {
        mAssistRecyclerView.visibility = View.GONE
        val msgSender = row.event.sender

        // 自己发消息直接滚底
        if (msgSender == mUserId || (mLockScrollBottom && isResume)) {
            mReadMarkerManager?.handleJumpToBottom()
        }
        if (!mLockScrollBottom) {
            val lastRowIndex = mFragment?.messageAdapter?.allRows?.size ?: 0
            val index = mFragment?.messageAdapter?.allRows?.indexOfFirst { it.event.eventId == mLatestDisplayedEvent?.eventId }
                ?.takeIf { it != -1 } ?: lastRowIndex
            val unreadMsgCount = lastRowIndex - index - 1


            showNewMessage(unreadMsgCount)
        }
    }
}
