/*
 * Dispatches a tapped keyboard function button to its action in the room screen. Some types edit
 * the input box or reset the keyboard panel. Others open another screen, either by route, by
 * fragment class name, by web page or through the activity-result calls. CALL and HOTLINE are run
 * through InitKeyBoardFriendGuard rather than directly. Types without their own branch fall
 * through to the room's media chooser.
 */
package com.syvonix.finochatmessage.chat.ui

import android.os.Bundle
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter

import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.matrix.isMe
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.FuncType
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.tools.InviteBottomPopWindow
import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard

import org.jetbrains.anko.internals.AnkoInternals

import sj.keyboard.utils.EmoticonsKeyboardUtils

internal class KeyBoardFuncHandler(private val roomActivity: RoomActivity) : (FuncType) -> Unit {
    internal val activity: RoomActivity get() = roomActivity

    override fun invoke(it: FuncType) {
        // `called` takes an action object and is applied only to the CALL and HOTLINE actions
        // below.
        val called = InitKeyBoardFriendGuard(this)
        when (it) {
            FuncType.STOCK -> {
                with(roomActivity) {
                    // Appends a dollar sign at the end of the input and opens the soft keyboard,
                    // so the user can type a stock code after it.
                    mKeyBoard.editText.editableText.append("$")
                    EmoticonsKeyboardUtils.openSoftKeyboard(mEditText)
                }
            }
            FuncType.CALL -> {
                called(CallMobileAction(this))
            }
            FuncType.HOTLINE -> {
                called(CallHotlineAction(this))
            }
            FuncType.PLUGIN -> {
                roomActivity.mKeyBoard.reset()
            }
            FuncType.QUOTE -> {
                FinoChatClient.getInstance().appletManager.startApp(roomActivity, "stock")
                roomActivity.mKeyBoard.reset()
            }
            FuncType.LOCATION -> {
                // Location picking needs GPS on; otherwise a short toast is shown and the method
                // returns without starting anything.
                if (!roomActivity.isGPSOPen(roomActivity)) {
                    val msg = roomActivity.getString(R.string.gps_off)
                    Toast.makeText(roomActivity, msg, Toast.LENGTH_SHORT).show()
                    return
                }
                // The chosen location comes back through RoomActivity's activity result under
                // REQUEST_CODE_SELECT_LOCATION.
                roomActivity.startActivityForResult(AnkoInternals.createIntent(roomActivity, LocationActivity::class.java, arrayOf(LocationActivity.selectLocation())), RoomActivity.REQUEST_CODE_SELECT_LOCATION)
            }
            FuncType.NET_DISK -> {
                // The fragment is named by its class string, and it gets the private space type
                // and the current room id in its arguments.
                FragmentContainerActivity.start(roomActivity, "com.syvonix.finochat.netdisk.SelectFileSpaceFragment", roomActivity.getString(R.string.security_disk), Bundle().apply {
                    putString("type", SpaceType.Private.name)
                    putString("roomId", roomActivity.mRoomId)
                })
                StatisticsManager.onEvent("click", "msg_room_netdisk", "id" to roomActivity.mRoomId)
            }
            FuncType.PORTFOLIO -> {
                val baseUrl = FinoChatClient.getInstance().getOptions().apiURL
                val url = "${if (baseUrl.endsWith("/")) baseUrl.removeSuffix("/") else baseUrl}/h5/investor/portfolio.html?roomId=${roomActivity.mRoomId}#/"
                WebViewActivity.startForResult(roomActivity,
                        url,
                        RoomActivity.REQUEST_CODE_INVESTMENT_COLLECTION)
            }
            FuncType.INVITE -> {
                InviteBottomPopWindow(roomActivity).show()
            }
            FuncType.PRODUCTS_RECOMMEND -> {
                val url = StringBuilder().apply {
                    // A retail level of exactly "2" sets login=true in the query; any other value,
                    // including null, gives false.
                    val isCustomer = roomActivity.mRetailLevel == "2"
                    append(ServiceFactory.getInstance().options.apiURLTrimmed)
                    // %s prints a missing customer-service retailId as the text "null", e.g.
                    // "/webapps/pages/products?login=false&customerId=null".
                    append(String.format("/webapps/pages/products?login=%b&customerId=%s",
                            isCustomer,
                            roomActivity.mRoom.roomTopicProperty.custService?.retailId
                    ))
                }.toString()
                WebViewActivity.startForResult(roomActivity,
                        url,
                        RoomActivity.REQUEST_CODE_PRODUCTS
                )
            }
            FuncType.APPLET -> ARouter.getInstance().build("/finoapplet/appletsActivity").navigation(roomActivity)
            FuncType.QUICK_REPLY -> {
                // Switches the keyboard's function area to the quick-reply panel instead of
                // resetting it.
                roomActivity.mKeyBoard.toggleFuncView(EmoticonsKeyBoard.FUNC_TYPE_QUICK_REPLY)
            }
            FuncType.TODO -> {
                ARouter.getInstance().build("/finowork/todoListActivity").navigation(roomActivity)
            }
            FuncType.TASK -> {
                ARouter.getInstance().build("/finowork/taskCreateActivity")
                        .withStringArrayList("receivers", ArrayList(roomActivity.mRoom.joinedMembers
                                .filter { !(isMe(it.userId)) }
                                .map { mapOf("fcid" to it.userId, "name" to it.getName(roomActivity.mSession.dataHandler), "avatar" to ImageLoaders.userAvatarLoader().getUrl(it.userId)).toJson() }))
                        .navigation(roomActivity)
            }
            // TEST has no action.
            FuncType.TEST -> {
            }
            else -> {
                // Every other function type is passed to the media chooser, and the keyboard panel
                // is then reset.
                roomActivity.mRoomMediaChooser.onFuncClick(it)
                roomActivity.mKeyBoard.reset()
            }
        }
    }
}
