package com.syvonix.finochatmessage.chat.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.anotherMember
import com.syvonix.finochat.repository.matrix.getRoomTopicProperty
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.initEmotionKeyboard
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ChannelHelper
import com.syvonix.finochatmessage.chat.tools.CommandHelper
import com.syvonix.finochatmessage.chat.tools.GlobalCommandHelper
import com.syvonix.finochatmessage.chat.tools.KnowledgeHelper
import com.syvonix.finochatmessage.chat.tools.RemindHelper
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager
import com.syvonix.finochatmessage.chat.tools.StockHelper
import com.syvonix.finochatmessage.chat.tools.UrlHelper
import com.syvonix.finochatmessage.chat.tools.createFuncView
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.finochatmessage.keyboard.searcher.SearcherCallback
import com.syvonix.finochatmessage.model.knowledge.Answer
import com.syvonix.finochatmessage.rest.botApi
import com.syvonix.utility.utils.showSoftInput
import com.jakewharton.rxbinding2.widget.RxTextView
import org.gallarel.androidsdk.data.Room
import sj.keyboard.widget.EmoticonsEditText

class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener,
    MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {

    var isIgnoreTextUpdate: Boolean = false
    private var lastSendMessageTime: Long = 0
    lateinit var mChannelHelper: ChannelHelper
    private var mCommandHelper: CommandHelper? = null
    private lateinit var mEditText: EmoticonsEditText
    private var mFragment: MessageListFragment? = null
    private var mGlobalCommandHelper: GlobalCommandHelper? = null
    private lateinit var mKeyBoard: EmoticonsKeyBoard
    lateinit var mPromptManager: RoomPromptManager
    lateinit var mRemindHelper: RemindHelper
    private lateinit var mRoom: Room
    private lateinit var mRoomId: String
    private var mStockHelper: StockHelper? = null
    private var mUrlHelper: UrlHelper? = null
    private lateinit var mUserId: String


    @SuppressLint("InflateParams", "CheckResult")
    private fun initKeyBoard() {
        mKeyBoard = findViewById(R.id.ek_bar)
        mEditText = mKeyBoard.editText

        // The knowledge panel requires both license features. Either one missing disables it.
        EmoticonsKeyBoard.enableKnowledge =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isKnowledgeBase
                    && FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan

        findViewById<EmoticonsKeyBoard>(R.id.ek_bar).setAdapter(initEmotionKeyboard(mKeyBoard.editText))
        mPromptManager = RoomPromptManager(this)

        mKeyBoard.addSearchCallback(object : SearcherCallback() {
            override fun onForward(answer: Answer) {
                // The third argument needs a non-null string, so a missing url becomes "". urlStr
                // keeps the nullable value.
                val forwardUrl =
                    ForwardUrl(
                        answer.title,
                        answer.description,
                        answer.url ?: "",
                        "",
                        getString(R.string.knowledge_base),
                        urlStr = answer.url
                    )
                ARouter.getInstance().navigation(IForwardManager::class.java)
                    .sendForward(this@RoomActivity, forwardUrl)
            }

            override fun onSend(answer: Answer) {
                mFragment!!.messageSendService
                    .sendUrlMessage(
                        answer.url,
                        answer.title,
                        answer.description,
                        null,
                        answer.url,
                        "",
                        getString(R.string.knowledge_base)
                    )
                // The keyboard panel is reset only after the send call has been made.
                mKeyBoard.reset()
                Toast.makeText(this@RoomActivity, getString(R.string.send_ok), Toast.LENGTH_SHORT).show()
            }

        })

        mEditText.setOnClickListener { showSoftInput(this@RoomActivity, this@RoomActivity.mEditText) }

        // The same list instance goes to both the func view and the change listener, so the two
        // share it.
        val funcViews = ArrayList<() -> Unit>()
        mKeyBoard.addFuncView(createFuncView(this, mRoom, funcViews, initKeyBoardFuncListener()))
        mKeyBoard.setOnFuncChangeListener(initKeyBoardFuncChangeListener(funcViews))
        mKeyBoard.buttonSend.setOnClickListener(initKeyBoardSendListener())

        // Programmatic text changes set isIgnoreTextUpdate so they are not cached. Text equal to
        // the cached latest value is dropped, so each distinct draft is written once.
        RxTextView.textChangeEvents(mEditText)
            .skipInitialValue().filter { !isIgnoreTextUpdate }
            .filter { mLatestChatMessageCache.getLatestText(this, mRoomId) != mEditText.text.toString() }
            .subscribe {
                val value = mEditText.text.toString()
                mLatestChatMessageCache.updateLatestMessage(this, mRoomId, value)

                // Typing notifications go out only within 10000 ms of the last sent message. While
                // lastSendMessageTime is 0, meaning nothing has been sent, none go out. Sending at
                // t=50000 covers edits up to t=60000.
                if (lastSendMessageTime > 0 && (System.currentTimeMillis() - lastSendMessageTime) <= 10000) {
                    mRoomTypingHelper.handleTypingNotification(value.isNotEmpty())
                }
            }

        // && binds tighter than ||. So this is RETAIL and (smart bot, or dispatch service with no
        // staffId assigned).
        if (AppType.RETAIL.value == ServiceFactory.getInstance().options.appType && (getRoomTopicProperty(mRoom)
                .swanBotType == "smart"
                    || getRoomTopicProperty(mRoom).custService?.type == "dispatch"
                    && getRoomTopicProperty(mRoom).custService?.staffId.isNullOrEmpty())
        ) {
            // 知识库功能
            val knowledgeHelper = KnowledgeHelper(this, mPromptManager, mEditText)
            // This listener fires on every layout pass, so hide() must be cheap and repeatable.
            mEditText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val r = Rect()
                    this@RoomActivity.window.decorView.getWindowVisibleDisplayFrame(r)
                    // This is the window height minus the bottom of the visible frame. For
                    // example, 1920 - 1200 = 720 while the soft keyboard is up. 0 means it is
                    // hidden, and then the knowledge prompt is hidden too.
                    val keyboardHeight = this@RoomActivity.window.decorView.rootView.height - r.bottom
                    if (keyboardHeight == 0) {
                        knowledgeHelper.hide()
                    }
                }
            })
        } else if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isKeyboardStockPlugin){
            mStockHelper = StockHelper(mPromptManager, this, mEditText)
        }

        // 链接助手
        mUrlHelper = UrlHelper(this, mEditText)

        // @用户提示
        mRemindHelper = RemindHelper(
            this,
            mPromptManager,
            mRoom,
            mUserId,
            mEditText,
            mKeyBoard.findViewById(R.id.input_hint)
        )

        // TOPIC 提示
        mEditText.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            return@OnKeyListener mRemindHelper.onKey(v, keyCode, event) || mChannelHelper.onKey(v, keyCode, event)
        })
        // The key listener above reads mChannelHelper only when a key event arrives, not when it
        // is registered. So assigning it here still works, because this method finishes before any
        // key reaches the field.
        mChannelHelper =
            ChannelHelper(this, mPromptManager, mEditText)

        // key board 状态容器
        val keyboardViewHolder = FrameLayout(this).apply { id = R.id.func_view_keyboard }
        mKeyBoard.addFuncView(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD, keyboardViewHolder)

        // 机器人指令提示
        if (mRoom.state.is_direct && mRoom.anotherMember?.userId?.isBot() == true) {
            botApi.getCommand(mRoom.anotherMember?.userId ?: "")
                .asyncIO()
                .subscribe({ rsp ->
                    if (rsp.botId != null) {
                        // The helper is built only when the response names a bot. A null command
                        // list becomes empty. On error no helper exists, and mCommandHelper stays
                        // null.
                        mCommandHelper = CommandHelper(
                            this,
                            mPromptManager,
                            mEditText,
                            mKeyBoard.findViewById<ImageView>(R.id.btn_command),
                            rsp.botId,
                            rsp.commands ?: emptyList()
                        )
                    }
                }, {
                    it.printStackTrace()

                })
        } else {
            mGlobalCommandHelper = GlobalCommandHelper(
                this,
                mPromptManager,
                mEditText,
                findViewById(R.id.input_hint),
                mRoomId,
                if (getRoomTopicProperty(mRoom).isSendEnterRoom == true) mRoom.anotherMember?.userId else null
            )
        }

        // A bot navigation menu is fetched only for a non-empty botId.
        getRoomTopicProperty(mRoom).navigationMenus?.botId?.takeIf { it.isNotEmpty() }?.let {
            botApi.getBotNavigation(it)
                .asyncIO()
                .subscribe({ rsp ->
                    mKeyBoard.initNavigationMenu(rsp)
                }, {
                    it.printStackTrace()

                })

        }
        // The input box is hidden when the room topic asks for it. This happens before banTalk
        // runs.
        if (getRoomTopicProperty(mRoom).hiddenInputBox == true) {
            toggleInput(false)
        }
        banTalk()
    }

}
