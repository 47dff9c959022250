package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.account.RetailAccountHelper
import com.syvonix.finochat.repository.matrix.getContext
import com.syvonix.finochat.repository.matrix.getRoomTopicProperty
import com.syvonix.finochat.repository.matrix.getRoomType
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochat.utils.SensitiveWordUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ChannelHelper
import com.syvonix.finochatmessage.chat.tools.ComplianceHelper
import com.syvonix.finochatmessage.chat.tools.RemindHelper
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.Event

class RoomActivity : BaseActivity(),
    MessageListFragment.IOnScrollListener,
    MessageListFragment.IEventSyncListener,
    MessageListFragment.ILoadListener,


    RoomEditor {

    private val question: String by lazy {
        String()
    }
    lateinit var mSession: MXSession
    lateinit var mRoom: Room
    var mFragment: MessageListFragment? = null
    lateinit var mUrlHelper: UrlHelper
    lateinit var mRemindHelper: RemindHelper
    lateinit var mChannelHelper: ChannelHelper
    lateinit var mPromptManager: RoomPromptManager
    var isAddAutoFooter = false

    /* 是否是直接聊天*/
    var mIsDirect = false

    /**
     * Reads mRoom on first access, so mRoom must be set before then.
     */
    private val isFormDispatch by lazy {
        mRoom.state.formDispatch
    }

    lateinit var mKeyBoard: EmoticonsKeyBoard

    fun sendMessage(
            message: String?,
            formattedBody: String?,
            format: String?,
            fcid: String?
    ) {
        if (message.isNullOrEmpty()) {
            return
        }
        val content = HashMap<String, String>()
        if (fcid != null) {
            content.put("fcid", fcid)
        }
        var messageSend = message
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()) {
            // Masking only applies under the Swan feature with compliance on and a sensitive word
            // present; otherwise the text goes out unchanged.
            if (ComplianceHelper.isOpen() && SensitiveWordUtils.hasSensitiveWord(message)) {
                // The original text is attached only in dispatch rooms, so the masked copy can be
                // paired with it.
                if (mRoom.getRoomTopicProperty().custService?.type == "dispatch") {
                    content["sensitiveOriginalText"] = message!!
                    if (ServiceFactory.getInstance().options!!.appType == AppType.STAFF.value) {
                        messageSend = SensitiveWordUtils.replaceSensitiveWord(message, "****")
                    } else if (ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value) {
                        // A retail account is masked only when its level is known and below 2,
                        // e.g. level 1 is masked while level 2 or a null level sends the raw text.
                        if (RetailAccountHelper.getAccountLevel() != null && RetailAccountHelper.getAccountLevel()!! < 2) {
                            messageSend = SensitiveWordUtils.replaceSensitiveWord(message, "****")
                        }
                    }

                }
                //发消息提示，合规审计系统已经开启
                if (ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value) {
                    ComplianceHelper.sendComplianceSystemNotice(mRoom)
                }
            }
        }
        // Signals are read from the possibly masked text, so they match what is actually sent.
        val signals = ArrayList<Any>()
        signals.addAll(mRemindHelper.getRemindSignals(messageSend))
        signals.addAll(mChannelHelper.getSignals(messageSend))
        // Cleared after collecting so the next message starts with no reminders, even when there
        // is no fragment and nothing is sent.
        mRemindHelper.clear()
        mFragment?.messageSendService?.sendTextMessage(
                messageSend,
                formattedBody,
                format,
                signals,
                if (content.keys.isEmpty()) null else content
        )

    }

    fun sendSignMessage() {
        val descriptionText = mUrlHelper.description
        val riskImageUrl = ServiceFactory.getInstance().options!!.apiURL + "/statics/images/risk.png"
        val confirmationUrl = ServiceFactory.getInstance().options!!.apiURL + "/statics/confirmation/"
        // Throws if the fragment has not been set yet.
        mFragment!!.messageSendService?.sendUrlActionMessage(
            "签署风险揭示书",
            "签署风险揭示书",
            descriptionText,
            "签署风险揭示书",
            confirmationUrl,
            riskImageUrl,
            "",
            "swan.native.sign"
        )
    }

    override fun onNewEvent(event: Event) {

    }


    companion object {
        @JvmStatic
        fun newIntent(
                context: Context,
                roomId: String,
                callId: String? = null,
                eventId: String? = null,
                clearTop: Boolean = true
        ): Intent {
            return Intent(context, RoomActivity::class.java)
                    .putExtra("roomId", roomId)
                    .putExtra("callId", callId)
                    .putExtra("eventId", eventId)
                    .apply {
                        // Defaults to true, so an existing instance above this room in the task is
                        // brought forward and those above it are cleared.
                        if (clearTop) {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                    }

        }

        @JvmStatic
        @JvmOverloads
        fun start(
                context: Context,
                roomId: String,
                eventId: String? = null,
                clearTop: Boolean = true
        ) {
            // No call id is passed, so that extra is null.
            context.startActivity(newIntent(context, roomId, eventId = eventId, clearTop = clearTop))
        }
    }

    override fun onScrollStateChanged(newState: Int) {

    }

    fun setTitle() {

        // Retail dispatch rooms use display-name scene 2; every other room uses 1.
        val scene = when {
            ServiceFactory.getInstance().options!!.appType == AppType.RETAIL.value -> {
                if (mRoom.getRoomTopicProperty().custService?.type == "dispatch") {
                    2
                } else {
                    1
                }
            }
            else -> 1
        }

        // The system title is blanked because the name is shown in tvTitle.
        title = ""
        // A non-empty name from getname takes priority over the room display name.
        if (this.getname(this,this.mRoom)!="") {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = this.getname(this,this.mRoom)
        } else {
            val tvTitle = findViewById<TextView>(R.id.tvTitle)
            tvTitle.text = RoomUtils.getRoomDisplayName(this, mSession, mRoom, scene)
        }
        if (mIsDirect) {
            val state = mRoom.state
            val otherUserId = RoomUtils.getDirectChatUserId(state, mSession.myUserId)
            findViewById<TextView>(R.id.externalTitle).externalMark(otherUserId)
        } else {
            val state = mRoom.state
            // Non-direct rooms are marked external only when federated, not a channel, and not
            // under the Swan feature.
            if (state.federate && !state.isChannel && !FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()) {
                findViewById<TextView>(R.id.externalTitle).setText(R.string.sdk_common_external_remark)
            } else
                findViewById<TextView>(R.id.externalTitle).setText("")
        }
        // The mark is hidden when empty or when the room type is a group.
        findViewById<TextView>(R.id.externalTitle).visibility =
                if (findViewById<TextView>(R.id.externalTitle).text != "" && mRoom.getRoomType() != getContext().getString(com.syvonix.finochat.sdkcommon.R.string.fc_group)
                ) View.VISIBLE else View.GONE
    }

    fun toggleInput(isShow: Boolean) {
        mKeyBoard.findViewById<RelativeLayout>(R.id.rl_container).visibility =
                if (isShow) View.VISIBLE else View.GONE
        mKeyBoard.findViewById<View>(R.id.div2).visibility =
                if (isShow) View.VISIBLE else View.GONE
        // Hiding the input also resets the keyboard.
        if (!isShow) {
            mKeyBoard.reset()
        }
    }
}
