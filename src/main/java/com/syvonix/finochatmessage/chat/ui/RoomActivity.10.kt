package com.syvonix.finochatmessage.chat.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.syvonix.finochat.components.view.enlargeTouchArea
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.finsdkcore.model.FinoFeature
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.getContext
import com.syvonix.finochat.repository.matrix.getRoomType
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.IBadgeManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SensitiveWordUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.convoui.ConvLayoutInflater
import com.syvonix.finochatmessage.chat.convoui.ConvNotice
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard
import com.syvonix.finochatmessage.model.convo.models.ConvSimpleLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.models.SimpleLayoutParams
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.setCompoundDrawablesWithIntrinsicBounds
import emoticon.keyboard.utils.EmoticonUtils
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.RoomMember
import sj.keyboard.widget.EmoticonsEditText

class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener, MessageListFragment.IEventSyncListener,
    RoomEditor, MessageListFragment.ILoadListener {

    private lateinit var mRoom: Room

    private var mFragment: MessageListFragment? = null

    private lateinit var mEditText: EmoticonsEditText

    private lateinit var mKeyBoard: EmoticonsKeyBoard

    private val mRoomEventListener = object : MXEventListener() {
    }

    private var singleMember: RoomMember? = null

    private var mBadgeListener: IBadgeManager.OnBadgeCountUpdateListener? = null

    fun notifyFixed(message: ConvoMessage, isPopupKeyboard: Boolean) {
        val funcLayout = mKeyBoard.findViewById<FrameLayout>(R.id.func_view_keyboard)
        val messageItemListener = mFragment?.takeIf { it.messageAdapter != null }?.messageAdapter?.mMessageItemListener
        var contentView: View = ConvLayoutInflater(this, message, false, messageItemListener).inflate()

        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val maxHeight = dip(245)
        val height = Math.min(contentView.measuredHeight, maxHeight)
        if (contentView.measuredHeight > height) {
            val scrollView = ScrollView(this)
            scrollView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scrollView.addView(contentView)
            contentView = scrollView
        }

        funcLayout.removeAllViews()
        funcLayout.addView(contentView)

        mKeyBoard.findViewById<ImageView>(R.id.btn_keyboard).visibility = View.VISIBLE
        mKeyBoard.findViewById<ImageView>(R.id.btn_keyboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mKeyBoard.funcLayout.currentFuncKey != EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD
                    || mKeyBoard.isSoftKeyboardPopped
                ) {
                    mKeyBoard.toggleFuncViewHeight(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD, height)
                } else {
                    EmoticonUtils.show(mEditText)
                    val h: Int = EmoticonUtils.getLastKeyboardHeight(this@RoomActivity)
                    mKeyBoard.onSoftKeyboardHeightChanged(h)
                }
            }
        })

        if (isPopupKeyboard) {
            mKeyBoard.onSoftKeyboardHeightChanged(height)
            mKeyBoard.showFuncView(EmoticonsKeyBoard.FUNC_TYPE_CONV_KEYBOARD)
        }

        if (isPopupKeyboard) {
            mRoom.sendReadReceipt()
        }
    }

    fun notifyNotice(msg: ConvoMessage) {
        val simpleLayout = msg.layout as ConvSimpleLayout
        val params: SimpleLayoutParams? = simpleLayout.params
        // Expired notices are not shown, but the read receipt is still sent
        if (params?.expiration == null || (params?.expiration ?: 0L) > System.currentTimeMillis()) {
            val tvNotice = findViewById<ConvNotice>(R.id.convNotice)
            tvNotice.showNotice(
                message = params?.message!!,
                durationHour = Math.min(params?.duration!!, 3),
                bgColor = when (params?.type) {
                    "warning" -> Color.parseColor("#FFEBC4")
                    "error" -> Color.parseColor("#FFDFE0")
                    else -> Color.parseColor("#FAFAFA")
                }
            )
        }
        mRoom.sendReadReceipt()
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        if (resultCode != RESULT_OK) return
        if (data != null) {
            val eventId = data.getStringExtra("eventId")
            if (eventId.isNullOrEmpty()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                postponeEnterTransition()
            }
            mFragment?.onActivityReenter(eventId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        sendSingleChatMessage { sendNonTextMessage(data, requestCode) }
    }

    fun onAddMessageRow(row: MessageRow, isEnd: Boolean) {
        val rows = mFragment?.messageAdapter?.messageRows
        Log.d("devlog-666-2","rows.size: ${rows?.size}")
        Log.d("devlog-666-1", "onAddMessageRow:${row.event.content}, isEnd: $isEnd")
        if (isEnd) {
            showMessageRow(row, isEnd)
            addAutoFooter()
        }
    }

    fun onAudioPlayModeChanged(isEarpiece: Boolean, isPlayVoice: Boolean) {
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                if (isEarpiece) ContextCompat.getDrawable(
                    this@RoomActivity,
                    R.drawable.sdk_voice_ic_mark_earpiece
                ) else null,
                null
            )
        }
        if (isPlayVoice) {
            changeAudioPlayingTipVisibility(true, isEarpiece)
        }
    }

    fun onAudioStartPlay(isEarpiece: Boolean) {
        changeAudioPlayingTipVisibility(true, isEarpiece)
    }

    override fun onBackPressed() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfo = activityManager.getRunningTasks(1)
        val topMostActivity = runningTaskInfo[0]
        // 优先退出多选模式
        val messageAdapter = mFragment?.messageAdapter
        if (messageAdapter != null && messageAdapter.isSelectMode) {
            messageAdapter.isSelectMode = false
            return
        }
        if (topMostActivity.numActivities < 2) {
            finish()
            startActivity(AppUtils.getHomeIntent(this))
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSoftInput()
        setContentView(R.layout.activity_room)

        if (!initSession()) {
            Toast.makeText(this, "房间不存在", Toast.LENGTH_SHORT).show()
            finish()
        } else {

            initView()

            initWaterMark()

            initKeyBoard()

            initAssistView()

            initMessageFragment()

            initMediaSender(savedInstanceState)

            initReadMarker()

            mRoom.addEventListener(mRoomEventListener)

            if (intent?.getBooleanExtra("isAutoKeyPopUp", false) == true) {
                EmoticonUtils.show(mEditText)
            }

            val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            val feature: FinoFeature = finoLicenseService.getFeature()
            if (feature.isSwan) {
                locate()
                SensitiveWordUtils.init(ServiceFactory.getInstance().options.appType)
            }

            prepareTransitions()

            if (mRoom.getRoomType() == getContext().getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) {
                fetchIdentity()
                findViewById<TextView>(R.id.user_verified).enlargeTouchArea()
                findViewById<TextView>(R.id.user_verified).setOnClickListener {
                    fetchIdentity(true)
                }

                singleMember = mRoom.members.first { it.userId != ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId }

                singleMember?.apply {
                    val myUser = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.store?.getUser(userId)
                    // 设置单聊聊天位
                    updateSingleChatOnlineUI(myUser?.presence)

                    val visibility = if (myUser?.user_id?.contains("-bot") == true) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    findViewById<LinearLayout>(R.id.llTitltSub).visibility = visibility

                }
            }

            intent.getStringExtra("js_message")?.let {
                if (it.isBlank()) return@let
                mEditText.setText(it)
            }

            mBadgeListener = object : IBadgeManager.OnBadgeCountUpdateListener {
                override fun onBadgeCountUpdate(badgeManager: IBadgeManager) {
                    val count = badgeManager.getUnReadMessageCount()
                    findViewById<TextView>(R.id.tvUnReadCount).text = "(" + count + ")"
                    findViewById<TextView>(R.id.tvUnReadCount).visibility = if (count > 0) View.VISIBLE else View.GONE
                }
            }
            FinoChatClient.getInstance().getBadgeManager().addBadgeCountUpdateListener(mBadgeListener!!)
        }

    }

}
