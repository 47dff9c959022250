package com.syvonix.finochat.conversation.adapter.holder

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.conversation.view.ConversationBadgeView
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.contact.profile.QQRemark
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.externalMark
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.alibaba.android.arouter.launcher.ARouter
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

/**
 * 会话列表条目
 */
class SummaryViewHolder(itemView: View, context: Context, session: MXSession) :
        BaseViewHolder(itemView, context,session) {


    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val cover: View = itemView.findViewById(R.id.cover)
    private val name: TextView = itemView.findViewById(R.id.tv_name)
    private val message: TextView = itemView.findViewById(R.id.tv_message)
    private val sendStatus: ImageView = itemView.findViewById(R.id.iv_send_status)
    private val time: TextView = itemView.findViewById(R.id.tv_time)
    private val unreadCount: ConversationBadgeView = itemView.findViewById(R.id.tv_unread_count)
    private val roomType: TextView = itemView.findViewById(R.id.tvRoomType)
    private val inService: TextView = itemView.findViewById(R.id.tvInService)
    private val encryptionMark: View = itemView.findViewById(R.id.encryptionMark)
    private val isBot: TextView = itemView.findViewById(R.id.contacts_is_bot) // 显示是否是机器人
    private val externalName: TextView = itemView.findViewById(R.id.external)
    private val externalMark: TextView = itemView.findViewById(R.id.externalDef)
    private val favoriteFlag = itemView.findViewById<ImageView>(R.id.ivFavoriteFlag)
    private val llTags = itemView.findViewById<LinearLayout>(R.id.ll_tags)
    private val redBadge: ImageView = itemView.findViewById(R.id.red_badge)
    /**
     * Optional. Without it, a long press does nothing beyond consuming the event.
     */
    private var mEventCallback: EventCallback? = null
    private var isNoDisturbed = false

    @SuppressLint("CheckResult")
    private fun bindLocalRoomSummary(store: IMXStore, mRoom: Room, summary: RoomSummary, item: SummaryModel) {
        // The staff-online cover applies only to Swan retail apps in dispatch mode "B".
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan() &&
            "B" == ServiceFactory.getInstance().getOptions().swan.dispatchMode &&
            AppType.RETAIL.value == ServiceFactory.getInstance().getOptions().appType) {
            val custService = mRoom.roomTopicProperty.custService
            val user = store.getUser(custService?.staffId)
            user?.ext_status_msg?.let {
                if (it.isNotEmpty()) {
                    // ext_status_msg must parse to a JSON object or the cast throws. The cover is
                    // shown only when staffOnline is a primitive whose value is false. A missing
                    // or non-primitive value hides it.
                    val staffOnline = (JsonParser().parse(it) as JsonObject)["staffOnline"].takeIf { it.isJsonPrimitive }
                    cover.visibility = if (staffOnline != null) {
                        if (!staffOnline.asBoolean) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else {
                        View.GONE
                    }
                }
            }
        }

        ImageLoaders.roomAvatarLoader().load(mContext, mSession, mRoom, summary, avatar)

        encryptionMark.visibility = if (mRoom.isEncrypted) View.VISIBLE else View.GONE

        // Kept in a field because the remote binding also passes it to the badge.
        isNoDisturbed = mSession.dataHandler.bingRulesManager
                .isRoomNotificationsDisabled(mRoom.roomId)

        name.text = item.name

        Log.i("ttt", "名字：" + item.name)

        RoomSummaryUtils.displayLatestMessage(mContext, mSession, mRoom, summary, isNoDisturbed, object : RoomSummaryUtils.DisplayLatestMessageCallback {
            override fun displayMessage(text: CharSequence?) {
                message.text = text
            }

            override fun displaySendStatus(display: Boolean, animResId: Int) {
                sendStatus.visibility = if (display) View.VISIBLE else View.GONE
                if (display) {
                    sendStatus.setImageResource(animResId)
                }
            }

            override fun displayTime(text: String?) {
                time.text = text
                // The time text width changes the space left for the name, so the width is
                // recalculated whenever the time is set.
                setNameAndTagsLayout(text)
            }

        })

        favoriteFlag.visibility = if (item.isFavourite) View.VISIBLE else View.GONE

        val isDirect = RoomSummaryUtils.isDirectRoom(mRoom, summary)
        externalTag(isDirect, mRoom)
        val userId = RoomSummaryUtils.getOppositeFriendUserId(mRoom, mSession.myUserId)
        // The bot tag appears only in direct rooms whose other member's id is a bot id.
        isBot.visibility = if (isDirect && userId != null && isBot(userId)) View.VISIBLE else View.GONE

        when (mRoom.channelType) {
            ChannelType.SHARE -> {
                roomType.visibility = View.VISIBLE
                roomType.text = mContext.getString(R.string.fc_room_type_channel_share)
            }
            ChannelType.PRIVATE -> {
                roomType.visibility = View.VISIBLE
                roomType.text = mContext.getString(R.string.fc_room_type_channel_private)
            }
            ChannelType.PUBLIC -> {
                roomType.visibility = View.GONE
                roomType.text = ""
            }
            else -> {
                val state = mRoom.state
                // The secret tag needs a secret room that is not federated. Any other unknown
                // channel type shows no tag.
                if (state.is_secret && !state.federate) {
                    roomType.visibility = View.VISIBLE
                    roomType.text = SecurityWallReplace.replace("保密")
                } else {
                    roomType.visibility = View.GONE
                    roomType.text = ""
                }
            }
        }
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan() &&
            ServiceFactory.getInstance().getOptions().appType == AppType.STAFF.value) {
            val custService = mRoom.roomTopicProperty.custService
            // The in-service label needs a "dispatch" service with a non-empty orderId. A null
            // isClosed counts as open.
            inService.visibility = if ((custService != null && custService.type == "dispatch") && custService.orderId?.isNotEmpty() == true && custService.isClosed != true)
                View.VISIBLE
            else
                View.GONE
        }
        val notificationCount = mRoom.notificationCount
        if (notificationCount > 0) {
            // The red dot follows the raw notification count, whatever the no-disturb setting.
            redBadge.visibility= View.VISIBLE
        } else {
            redBadge.visibility = View.GONE
        }
        if (isNoDisturbed) {
            // In no-disturb mode the count is passed negated with the true flag, so 3 unread
            // becomes setNumber(-3, true); otherwise it is setNumber(3, false).
            unreadCount.setNumber(-notificationCount, true)
        } else {
            unreadCount.setNumber(notificationCount, false)
        }

        itemView.setOnClickListener {
            // The session is looked up from summary.matrixId at click time, not taken from this
            // holder. A missing session, data handler or room, a leaving room, or an empty roomId
            // ignores the click.
            val roomSession = ServiceFactory.getInstance().sessionManager.getSession(summary.matrixId)
                    ?: return@setOnClickListener
            val dataHandler = roomSession.dataHandler ?: return@setOnClickListener
            val roomId = summary.roomId
            val roomById = dataHandler.getRoom(roomId)
            if (roomById != null && !roomById.isLeaving && !TextUtils.isEmpty(roomId)) {
                // Assistant-bot rooms log a click event before opening.
                if (roomById.roomTopicProperty.swanBotType == "assist") {
                    StatisticsManager.onEvent("click", "msg_list_notice_assistant", "id" to roomById.roomId)
                }
                goRoom(summary)
            }
        }

        itemView.setOnLongClickListener {
            displayPopupMenu(mRoom, itemView, item.isFavourite, summary)
            true
        }
    }

    private fun bindRemoteRoomSummary(state: RoomState) {
        ImageLoaders.roomAvatarLoader().loadByUrl(mContext, state.getAvatarUrl()
                ?: "", avatar, false)

        name.text = if (state.name.isNullOrBlank()) state.aliases
                ?.get(0)
                ?: "" else state.name

        message.visibility = View.GONE
        time.visibility = View.INVISIBLE

        unreadCount.setNumber(0, isNoDisturbed)

        roomType.visibility = View.GONE
        inService.visibility = View.GONE
        sendStatus.visibility = View.GONE

        // Remote channels always show the encryption mark.
        encryptionMark.visibility = View.VISIBLE

        // Public rooms get no tag, federated ones the share tag, and the rest the private tag.
        when {
            state.isPublic -> {
                roomType.visibility = View.GONE
                roomType.text = ""
            }
            state.federate -> {
                roomType.visibility = View.VISIBLE
                roomType.text = mContext.getString(R.string.fc_room_type_channel_share)
            }
            else -> {
                roomType.visibility = View.VISIBLE
                roomType.text = mContext.getString(R.string.fc_room_type_channel_private)
            }
        }

        itemView.setOnClickListener {
            // The room is not in the local store, so a click opens the channel introduction
            // instead of the room.
            ARouter.getInstance().build("/finoroom/channelIntroductionActivity")
                    .withString("roomId", state.roomId)
                    .navigation()
        }

        // Clears the popup listener a previous local binding may have set on this recycled view.
        itemView.setOnLongClickListener(null)
    }

    private fun displayPopupMenu(room: Room, view: View, isFavourite: Boolean, summary: RoomSummary) {
        mEventCallback?.displayPopupMenu(room, summary, view, isFavourite)
    }

    private fun externalTag(isDirect: Boolean, room: Room) {
        // Both marks are hidden first so a recycled view shows none. In Swan builds, non-direct
        // rooms keep them hidden.
        externalName.visibility = View.GONE
        externalMark.visibility = View.GONE
        if (isDirect) {
            val directChatUserId = RoomUtils.getDirectChatUserId(room.state, mSession.myUserId)
            externalMark(externalName, externalMark, directChatUserId)
        } else {
            if (!FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()) {
                // A federated group that is not a channel shows only the external mark.
                if (room.state.federate && !room.state.isChannel) {
                    externalName.visibility = View.GONE
                    externalMark.visibility = View.VISIBLE
                } else {
                    externalName.visibility = View.GONE
                    externalMark.visibility = View.GONE
                }
            }
        }
    }

    private fun goRoom(summary: RoomSummary) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing room activity to the front and drops the
        // activities above it.
        ARouter.getInstance()
                .build("/finoroom/roomActivity")
                .withString("roomId", summary.roomId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(mContext)
    }

    override fun onBind(model: BaseModel) {
        // Models other than SummaryModel are ignored.
        if (model !is SummaryModel) return

        val store = mSession.dataHandler.store
        store?.let {
            val summary = model.summary
            val room = store.getRoom(summary.getRoomId())
            // A room missing from the local store is treated as a remote channel. Non-channel
            // states, or no state at all, leave the view unbound.
            if (room == null) {
// 可能是公开频道
                val latestState = summary.getLatestRoomState() ?: return
                if (!latestState.isChannel) {
                    return;
                }
                bindRemoteRoomSummary(latestState)
            } else {
                bindLocalRoomSummary(store, room, summary, model)
            }
            // Runs again after either binding with the current time text, since the remote binding
            // has no displayTime callback to trigger it.
            setNameAndTagsLayout(time.text.toString())
        }
    }

    /**
     * 动态控制name的长度
     */
    private fun setNameAndTagsLayout(text: String?) {
        val timeW = time.paint.measureText(text)
        // Space left for name and tags is row width minus 102dp minus the time text. At density 3
        // with a 1080px row and 120px time, that is 1080 - 306 - 120 = 654px.
        val outValue = itemView.width - mContext.dip(102) - timeW
        // Before layout itemView.width is 0, so this is negative and name.maxWidth keeps its
        // previous value.
        if (outValue < 0) {
            return
        }

        //考虑含有标签的情况
        llTags.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        val tagsWidth = llTags.measuredWidth;
        name.maxWidth = (outValue - tagsWidth).toInt()
    }

    private fun setname(view: TextView, room: Room) {
        val sharedPreferences = view.context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
        val pqqRemark = sharedPreferences.getString("pref_remark", "")
        val qqRemark = object : TypeToken<HashMap<String, QQRemark>>() {

        }.type
        val qqRemarkFromJson = Gson().fromJson<HashMap<String, QQRemark>>(pqqRemark, qqRemark)
        val qqIdTmp = RoomSummaryUtils.getTopic(room.topic).qqid
        val pqqSate = sharedPreferences.getString("pref_qq_state", "")
        val qqSate = Gson().fromJson<QQState>(pqqSate, QQState::class.java).qq
        var qqId: String = ""
        if (qqIdTmp.length > 0) {
            qqId = qqIdTmp.replace(qqSate, "")
        } else {
            if (qqIdTmp.contains(qqSate)) {
                qqId = qqIdTmp.replace(qqSate, "")
            }
        }

        if (qqId.length > 0 || qqId.contains(":"))
            qqId = qqId.replace(":", "")
        val contactsId = "@qq_$qqId:qa.server.example"

        // The text is replaced only when a stored remark exists for the derived contact id.
        // Otherwise the view is left as it is.
        if (qqRemarkFromJson.containsKey(contactsId)) {
            val remarkName = qqRemarkFromJson[contactsId]?.remarkName
            view.text = remarkName
        }
    }

    fun setEventCallback(callback: EventCallback) {
        this.mEventCallback = callback
    }

    interface EventCallback {
        fun onAcceptInvitation(session: MXSession, roomId: String?, userId: String?, isDirect: Boolean?)
        fun onRejectInvitation(session: MXSession, roomId: String?, userId: String?, isDirect: Boolean?)
        fun displayPopupMenu(room: Room, summary: RoomSummary, view: View, isFavourite: Boolean)
    }
}
