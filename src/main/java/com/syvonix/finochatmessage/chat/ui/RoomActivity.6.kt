package com.syvonix.finochatmessage.chat.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.graphics.tint
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.eventbus.WaterMarkEvent
import com.syvonix.finochat.repository.matrix.getRoomTopicProperty
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.WatermarkUtil
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.ReadMarkerManager
import com.syvonix.finochatmessage.chat.tools.RoomMediaChooser
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.syvonix.finochatmessage.chat.tools.RoomTypingHelper
import com.syvonix.finochatmessage.chat.ui.call.view.VectorOngoingConferenceCallView
import com.syvonix.finochatmessage.chat.ui.portraitview.PortraitPagerView
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.setCompoundDrawablesWithIntrinsicBounds
import com.syvonix.utility.utils.setTitleEllipsize
import com.syvonix.utility.views.WatermarkView
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import java.util.Collections
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.message.Message

private const val TAG_MESSAGES_LIST_FRAGMENT = "TAG_MESSAGES_LIST_FRAGMENT"

class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener,
    MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {

    /**
     * A non-null value means the room was opened at a specific event rather than at the live
     * timeline.
     */
    private var mEventId: String? = null

    private lateinit var mUserId: String
    private lateinit var mRoomId: String
    private lateinit var mSession: MXSession
    private lateinit var mRoom: Room
    private lateinit var mRoomMediaChooser: RoomMediaChooser
    private lateinit var mRoomMediasSender: RoomMediasSender
    private var mPortraitPagerView: PortraitPagerView? = null
    private var mVectorOngoingConferenceCallView: VectorOngoingConferenceCallView? = null

    private var mFragment: MessageListFragment? = null

    private lateinit var mWatermark: WatermarkView

    private var mReadMarkerManager: ReadMarkerManager? = null

    private lateinit var mRoomTypingHelper: RoomTypingHelper

    private lateinit var loadingViews: Array<ProgressBar>

    @SuppressLint("CheckResult")
    private fun initView() {
        initToolBar(findViewById(R.id.toolbar))
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setTitleEllipsize(TextUtils.TruncateAt.MIDDLE)

            // The earpiece icon only appears in handset mode; a null drawable leaves the toolbar's
            // end slot empty.
            val earpieceModeDrawable = if(Preferences.isHandsetMode) ContextCompat.getDrawable(this, R.drawable.sdk_voice_ic_mark_earpiece) else null
            val wrappedTintDrawable = earpieceModeDrawable?.tint(attrColor(R.attr.NAV_TP_color_normal))
            it.setCompoundDrawablesWithIntrinsicBounds(null, null,
                wrappedTintDrawable, null)
        }
        findViewById<Toolbar>(R.id.toolbar).navigationClicks().subscribe({
            // The top info card only toggles when a portrait pager exists. List scroll-to-position
            // is turned off before the visibility flips.
            mPortraitPagerView?.let {
                val topInfoCard = findViewById<FrameLayout>(R.id.topInfoCard)
                mFragment?.setEnableListScrollToPosition(false)
                topInfoCard.visibility = if (topInfoCard.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }, { it.printStackTrace() })

        // Index 0 is the back-pagination spinner and index 1 is the forward one.
        loadingViews = arrayOf(findViewById(R.id.loading_room_paginate_back_progress),
            findViewById(R.id.loading_room_paginate_forward_progress))

        mRoomTypingHelper = RoomTypingHelper(this, mRoom, mSession)

        mRoomMediaChooser = RoomMediaChooser(this)

        mVectorOngoingConferenceCallView = findViewById(R.id.room_ongoing_conference_call_view)

        findViewById<TextView>(R.id.tv_forward).setOnClickListener {
            val multiSelectHelper = mFragment?.messageSendService?.multiSelectHelper
            multiSelectHelper?.run {
                // An empty selection shows a toast instead of forwarding.
                if(selectedEventData().size == 0){
                    showMessage(getString(R.string.forward_toast))
                } else {
                    sendMessageOfMultiSelect()
                }
            }
        }

        findViewById<TextView>(R.id.tv_favorite).setOnClickListener {
            val multiSelectHelper = mFragment?.messageSendService?.multiSelectHelper
            multiSelectHelper?.run {
                if(selectedEventData().size == 0){
                    showMessage(getString(R.string.message_collect_null))
                } else {
                    Collections.reverse(mMessageEventHolderList)
                    for (event in mMessageEventHolderList) {
                        // After the reverse above, only the final entry is passed last = true;
                        // every earlier entry reaches process with last = false and takes its
                        // toast-and-return path.
                        val last =  event === mMessageEventHolderList.last() //最后一条消息在聊天界面不是最后一条，防止错序先取到最后一条
                        process(this@RoomActivity, event.mEventHolder.mEvent.getMessage(),
                                event.mEventHolder.mEvent.sender,
                                mRoomId,
                                event.mEventHolder.mMergedTextMessages?.get(0)?.eventId ?: event.mEventHolder.mEvent.eventId,
                                last
                        )
                    }
                    finishMultiSelectMode()

                }

            }
        }

        // The audio tip starts hidden, and the close button hides it again.
        changeAudioPlayingTipVisibility(false, Preferences.isHandsetMode)
        findViewById<ImageView>(R.id.ivCloseAudioPlayingTip).setOnClickListener {
            changeAudioPlayingTipVisibility(false, Preferences.isHandsetMode)
        }

    }

    private fun initWaterMark() {
        // The greedy group keeps everything up to the last colon, e.g. "@abc:host" gives "abc" and
        // "@a:b:c" gives "a:b"; if there is no match, the literal fallback below is used.
        val mIdRegex = Regex("@(.*):.*")
        val idMatchResult = mIdRegex.find(mUserId)

        val id = idMatchResult?.groupValues?.get(1) ?: "用户ID"
        val username = mSession.myUser?.displayname
        mWatermark = WatermarkView(this).apply {
            setWatermark(WatermarkUtil.watermarkUsername(username ?: id))
            setDescription(WatermarkUtil.watermarkCompanyName())
        }
        // Order matters: the secret-room flag decides first, then the global switch, then whether
        // users may change it; only the changeable case listens for WaterMarkEvent.
        if (mRoom.state.is_secret) {
            mWatermark.visibility = if (mRoom.state.enable_watermark) View.VISIBLE else View.GONE
            return
        }

        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermark) {
            mWatermark.visibility = View.GONE
            return
        }

        if (!ServiceFactory.getInstance().options.appConfig.watermark.watermarkChangeable) {
            mWatermark.visibility = View.VISIBLE
            return
        }
        mWatermark.visibility = View.GONE


        // The subscription ends at DESTROY. Each event toggles the watermark and posts a room
        // notice built from the display name (or parsed id) and the open or shut label.
        RxBus.observe<WaterMarkEvent>()
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe {
                mWatermark.visibility = if (it.visible) View.VISIBLE else View.GONE
                mFragment?.messageSendService?.sendRoomNotice("${mSession.myUser?.displayname ?: id}${if (it.visible) getString(R.string.open_the) else getString(R.string.shut_down)}${getString(R.string.fc_watermark_background)}")

            }
        setWatermark(mRoom.state.topic)
    }

    fun isGPSOPen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // This is true if either the GPS or the network provider is enabled.
        return gps || network
    }

    private fun locate() {
        // Location only starts when all three hold: the location menu is enabled, the app type is
        // RETAIL, and the room's customer-service type is "dispatch".
        if (ServiceFactory.getInstance().options.appConfig.roomMenu.location &&
                (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) &&
                mRoom.getRoomTopicProperty().custService?.type == "dispatch") {
            val next = {
                val aMapLocationClient = AMapLocationClient(this)
                try {
                    val mLocationClientOption = AMapLocationClientOption()
                    mLocationClientOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
                    aMapLocationClient.setLocationOption(mLocationClientOption)
                    // The listener is empty, so location results are not read here.
                    aMapLocationClient.setLocationListener { }
                    aMapLocationClient.startLocation()
                } catch (e: Exception) {
                    Log.e("RoomActivity", "locate()", e)
                }
            }

            // With a null deny callback, a refused permission runs no code of its own.
            val deny = null
            checkPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), next, deny, { })
        }
    }

    private fun matchType(it: String): String? {
        return when (it) {
            // Text and alert messages get no bracketed label. Known media types get one, and any
            // other type falls back to the generic "other" label.
            Message.MSGTYPE_TEXT -> null
            "m.alert" -> null
            Message.MSGTYPE_FILE -> "[${getString(R.string.file)}]"
            Message.MSGTYPE_IMAGE -> "[${getString(R.string.image)}]"
            Message.MSGTYPE_AUDIO -> "[${getString(R.string.message_type_audio)}]"
            Message.MSGTYPE_VIDEO -> "[${getString(R.string.message_type_video)}]"
            Message.MSGTYPE_LOCATION -> "[${getString(R.string.finosdkcommon_location)}]"
            "m.url" -> "[${getString(R.string.link)}]"
            else -> "[${getString(R.string.other)}]"
        }
    }

    private fun prepareTransitions() {
        setExitSharedElementCallback(object : SharedElementCallback() {
            // The default mapping runs first, and then the fragment can adjust names and views for
            // the exit transition.
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                super.onMapSharedElements(names, sharedElements)
                mFragment?.onMapSharedElements(names, sharedElements)
            }
        })
    }

    /**
     * When last is false, this only shows a toast and returns; nothing is favorited for that
     * message.
     */
    internal fun process(context: Context, message: Message, from: String, fromParty: String, id: String, last: Boolean = true) {
        if (!last) {
            Toast.makeText(context, SecurityWallReplace.replace("此文件是保密墙文件，已设置禁止收藏"), Toast.LENGTH_SHORT).show()
            return
        }
        NetdiskService.favoriteNoTip(context, FileReq(message.msgtype, message.toJson(), from, fromParty, id))

    }

    private fun resetToLiveRoom(){
        if (mEventId != null) {
            mEventId = null
            // This keeps the intent from carrying the event id once the room is back at its live
            // timeline.
            intent.removeExtra("eventId")
            mFragment.let {
                // mEventId is cleared first, so the new fragment is built with a null event id;
                // inside let, it still refers to the old fragment, which the transaction below
                // removes.
                mFragment = MessageListFragment.newInstance(mUserId,mRoomId,R.layout.fragment_message_list,mEventId)
                mReadMarkerManager?.setMessageListFragment(mFragment!!)
                mRoomMediasSender.setMessageListFragment(mFragment)
                supportFragmentManager.beginTransaction()
                    .remove(it!!)
                    .add(R.id.anchor_fragment_messages, mFragment!!, TAG_MESSAGES_LIST_FRAGMENT)
                    .commit()
            }

        }
    }

    /**
     * Each item's uri is sent in list order; an empty list sends nothing.
     */
    private fun sendMedias(sharedDataItems: ArrayList<SharedDataItem>) {
        for (item in sharedDataItems) {
            sendQQImage(item.uri)
        }
    }

}
