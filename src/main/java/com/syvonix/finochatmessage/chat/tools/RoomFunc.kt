/*
 * Builds the chat room's paged panel of function buttons with a dot indicator, choosing the
 * buttons from room properties, app type, app config flags and license features. createFuncView
 * assembles a RelativeLayout whose child 0 is a ViewPager and child 1 a CirclePageIndicator, adds
 * a refresh closure to the caller's onInvalidate list and runs it once. Each run rebuilds the item
 * list through createItems, installs a new FuncPagerAdapter and rebinds the indicator. On a click,
 * a direct room whose members are not friends gets a toast and nothing else. Plugin items are also
 * passed to the plugin manager's menu listener, and every click that passes the friend check
 * reaches itemClickListener with the item's type.
 */
package com.syvonix.finochatmessage.chat.tools

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.syvonix.finochat.components.view.setPadding
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.matrix.isServiceRoom
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.sdk.IPluginManager
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.FuncItem
import com.syvonix.finochat.widget.FuncPagerAdapter
import com.syvonix.finochat.widget.FuncType
import com.syvonix.finochatmessage.R
import com.viewpagerindicator.CirclePageIndicator
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.Room

fun createFuncView(context: Context,
                   room: Room,
                   onInvalidate: MutableList<() -> Unit>,
                   itemClickListener: (FuncType) -> Unit): View {
    return RelativeLayout(context).apply {
        setPadding(context.dip(10))
        gravity = Gravity.CENTER_VERTICAL
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the panel fills its parent and the pager
        // is full width at a fixed 200dp height.
        layoutParams = ViewGroup.LayoutParams(-1, -1)
        addView(ViewPager(context).apply {
            layoutParams = RelativeLayout.LayoutParams(-1, context.dip(200)).apply {
                // -1 is RelativeLayout.TRUE, which enables the rule.
                addRule(RelativeLayout.CENTER_IN_PARENT, -1)
            }
        })
        addView(CirclePageIndicator(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(-1, -2).apply {
                topMargin = context.dip(10)
            }).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1)
            }
            setCentered(true)
            setRadius(context.dip(4).toFloat())
            setStrokeWidth(0F)
            fillColor = Color.parseColor("#8b8b8b")
            pageColor = Color.parseColor("#cdcdcd")
        })
        // The closure finds its views by child index, so the ViewPager must be added first and the
        // indicator second, or the casts below fail.
        onInvalidate.add {
            val itemList = createItems(context, room)
            getChildAt(0).let {
                (it as ViewPager).adapter = FuncPagerAdapter(itemList) { item ->
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    if (RoomSummaryUtils.isDirectRoom(session.dataHandler, room.roomId) &&
                            !room.isFriendsInDirectRoom()) {
                        Toast.makeText(context, R.string.fc_are_not_friends_can_not_send_message_tip, Toast.LENGTH_SHORT).show()
                        // Leaves only the click lambda, so neither the plugin listener nor
                        // itemClickListener runs for this click.
                        return@FuncPagerAdapter
                    }

                    if (item.type == FuncType.PLUGIN) {
                        val extras = mutableMapOf<String, String>()
                        extras["roomId"] = room.roomId
                        // friendId is added only when is_direct is exactly true, so group rooms
                        // send roomId alone.
                        if(room.state.is_direct == true) {
                            extras["friendId"] = room.directUserId
                        }
                        // With no listener registered, the safe call skips the plugin dispatch,
                        // but the click still reaches itemClickListener below.
                        ServiceFactory.getInstance().pluginManager.roomMenuSelectListener?.onMenuSelect(
                                context,
                                IPluginManager.MenuItem(item.id, item.name, item.icon),
                                extras
                        )
                    }
                    itemClickListener(item.type)
                }
                getChildAt(1).let { indicator ->
                    (indicator as CirclePageIndicator).run {
                        setViewPager(it as ViewPager)
                    }
                }
            }
        }
        // Calls the first closure in onInvalidate, which is the one added above when the list was
        // empty on entry, so the pager has items before the view is returned.
        onInvalidate[0].invoke()
    }
}

/**
 * Items are appended in a fixed order that becomes the order of buttons across the pages, and
 * every flag is read again on each call, so a refresh reflects current options.
 */
private fun createItems(context: Context, room: Room): List<FuncItem> {

    val levelModules = FinoChatSDKCoreClient.getInstance().finoLicenseService()
    val currentLevel = levelModules.feature
    val itemList = mutableListOf<FuncItem>()

    // Built-in items get no id, unlike plugin items, which carry one for the plugin listener.
    fun addItem(list: MutableList<FuncItem>, type: FuncType, iconId: Int, info: String) {
        list.add(FuncItem(type, iconId, info))
    }

    if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
        val staffRoom = room.roomTopicProperty
        val custService = staffRoom.custService
        // Only staff apps in rooms whose customer-service type is "dispatch" get the staff tools;
        // a null custService skips them.
        if (custService?.type == "dispatch") {
            addItem(itemList, FuncType.REQUEST_EVALUATE, R.drawable.sdk_chat_input_evaluate, context.getString(R.string.reques_evaluate))
            // A null orderId gives null rather than true, so transfer needs a non-empty order id.
            if(custService.orderId?.isNotEmpty() == true) {
                addItem(itemList, FuncType.TRANS_ORDER, R.drawable.sdk_chat_input_delivery, context.getString(R.string.trans_order))
            }
            if (ServiceFactory.getInstance().options.appConfig.roomMenu.productRecommend)
                addItem(itemList, FuncType.PRODUCTS_RECOMMEND, R.drawable.sdk_chat_input_product, context.getString(R.string.products_recommend))

            if (ServiceFactory.getInstance().options.appConfig.roomMenu.quickReply)
                addItem(itemList, FuncType.QUICK_REPLY, R.drawable.sdk_chat_input_reply, context.getString(R.string.quick_reply))

            if (ServiceFactory.getInstance().options.appConfig.roomMenu.inviteOpenAccount)
                addItem(itemList, FuncType.INVITE, R.drawable.sdk_chat_input_invite, context.getString(R.string.invite))
        }
    }

    if (ServiceFactory.getInstance().options.appConfig.roomMenu.virtualPhone && room.isServiceRoom()) {
        addItem(itemList, FuncType.VIRTUAL_PHONE, R.drawable.input_add_v_voicecalls, context.getString(R.string.fc_virtual_phone))
    }

    // Album and camera are added without any condition, so the list always holds at least these
    // two items.
    addItem(itemList, FuncType.ALBUM, R.drawable.sdk_chat_input_album, context.getString(R.string.album))
    addItem(itemList, FuncType.CAMERA, R.drawable.sdk_chat_input_camera, context.getString(R.string.take_picture))

    // Video needs both the license feature and the config flag; the same pairing applies to net
    // disk and location below.
    if (currentLevel.isVideoMessage && ServiceFactory.getInstance().options.appConfig.roomMenu.cameraVideo)
        addItem(itemList, FuncType.CAMERA_VIDEO, R.drawable.sdk_chat_input_video, context.getString(R.string.take_video))

    // 留言，仅零售使用，且为智能运营机器人类型时有效
    if (ServiceFactory.getInstance().options.appConfig.roomMenu.leaveMessage) {
        if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value
                && room.roomTopicProperty.swanBotType == "smart") {
            addItem(itemList, FuncType.LEAVE_MSG, R.drawable.sdk_chat_input_message, context.getString(R.string.leave_message))
        }
    }

    if (currentLevel.isNetDisk && ServiceFactory.getInstance().options.appConfig.roomMenu.netdisk)
        addItem(itemList, FuncType.NET_DISK, R.drawable.sdk_chat_input_netdisc, context.getString(R.string.security_disk))

    if (ServiceFactory.getInstance().options.appConfig.roomMenu.shareNetdisk)
        addItem(itemList, FuncType.SHARE_DISK, R.drawable.sdk_chat_input_share, context.getString(R.string.chat_share_disk))

    if (ServiceFactory.getInstance().options.appConfig.roomMenu.businessCard)
        addItem(itemList, FuncType.BUSINESS_CARD, R.drawable.sdk_chat_input_contactcard, context.getString(R.string.business_card))

    if (currentLevel.isLocationMessage && ServiceFactory.getInstance().options.appConfig.roomMenu.location) {
        addItem(itemList, FuncType.LOCATION, R.drawable.sdk_chat_input_location, context.getString(R.string.finosdkcommon_location))
    }

    if (ServiceFactory.getInstance().options.appConfig.roomMenu.file)
        addItem(itemList, FuncType.FILE, R.drawable.sdk_chat_input_files, context.getString(R.string.file))

    if (currentLevel.isExtensionPlugins) {
        val pluginSvr = ServiceFactory.getInstance().pluginManager
        pluginSvr.roomMenuItems?.forEach { item ->
            if(!room.state.is_direct && item.type == 1){
                return@forEach
            }
            // The plugin id stored here is what the click handler passes as MenuItem's id.
            itemList.add(FuncItem(FuncType.PLUGIN,
                item.iconRes,
                item.name, item.id))
        }
    }

    // A staff app in a dispatch room with an empty orderId, all config flags off and no license
    // features returns three items: REQUEST_EVALUATE, ALBUM and CAMERA.
    return itemList
}
