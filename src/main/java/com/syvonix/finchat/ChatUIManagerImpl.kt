/*
 * Exposes the chat SDK's screens and actions by routing through ARouter paths, three injected
 * services and direct activity starts. The init block has ARouter fill the three service fields at
 * construction, so they are set before any method runs; methods that apply !! to a field throw if
 * its route had no provider. Taps in the home popup call back into this object's own
 * createGroupChat, addFriend and scanQrCode. Scan results come back only when the host activity
 * passes its onActivityResult arguments to handleQrCodeScanResult. The room-opening methods differ
 * in their intent flags and in whether they wait for session init.
 */
package com.syvonix.finchat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.components.text.isUrl
import com.syvonix.finochat.components.view.setForceShowIcon
import com.syvonix.finochat.conversation.api.ConversationService
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.modules.common.QrCodeScanActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.modules.common.WebViewFragment
import com.syvonix.finochat.repository.onSessionInitOnce
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.sdk.IChatUIManager
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

class ChatUIManagerImpl : IChatUIManager {
    // Injected by ChatUIManagerImpl$$ARouter$$Autowired
    @JvmField
    var mAppletService: AppletService? = null

    /**
     * Nullable because the route lookup can find no provider; callers below differ between !! and
     * safe calls on these fields.
     */
    @JvmField
    var mConversationService: ConversationService? = null

    @JvmField
    var mSelectorService: SelectorService? = null

    init {
        // Runs the matching syringe, which looks up each service by its route path; the fields
        // stay null until this returns.
        ARouter.getInstance().inject(this)
    }

    override fun init(context: Context) {
    }

    override fun conversationFragment(): Fragment {
        // Throws NullPointerException when the conversation service route resolved to nothing.
        return mConversationService!!.conversationFragment()
    }

    override fun WebAppsFragment(): Fragment {
        val fragment = ARouter.getInstance().build("/finowork/webAppsFragment")
        // navigation() without a context returns the routed target instance, and the cast throws
        // if that is null or not a Fragment.
        return fragment.navigation() as Fragment
    }

    override fun contactFragment(): Fragment {
        val friendFragment = ARouter.getInstance().build("/finocontacts/contactsFragment")
        return friendFragment.navigation() as Fragment
    }

    override fun discoverFragment(): Fragment {
        return Fragment()

    }

    override fun mineFragment(): Fragment {
        return ARouter.getInstance().build("/finomine/fragment").navigation() as Fragment
    }

    override fun startAdviserZone(context: Context, userId: String) {
        ARouter.getInstance().build("/finocontacts/adviserSpaceActivity")
                .withString("userId", userId)
                .withString("baseUrl", ServiceFactory.getInstance().options.apiURL)
                .navigation(context)
    }

    override fun startSearch(activity: Activity) {
        ARouter.getInstance().build("/finosearch/searchActivity").navigation(activity)
        StatisticsManager.onEvent("click", "msg_search_icon")
    }

    override fun createGroupChat(activity: Activity) {
        mSelectorService!!.createRoom(activity)
        StatisticsManager.onEvent("click", "msg_shortcuts_groupchat")
    }

    override fun createChannel(activity: Activity) {
        ARouter.getInstance().build("/finoChatMessage/createChannelActivity").navigation(activity)
        StatisticsManager.onEvent("click", "msg_shortcuts_channal")
    }

    override fun addFriend(activity: Activity) {
        ARouter.getInstance().build("/finocontacts/friendAddingCategory").navigation(activity)
    }

    override fun scanQrCode(activity: Activity, showFinoLiveBtn: Boolean) {
        val intent = Intent(activity, QrCodeScanActivity::class.java)
        intent.putExtra("EXTRA_BROWSER", showFinoLiveBtn)
        // Request code 1245 must match the check in handleQrCodeScanResult, or the scan result is
        // dropped there.
        activity.startActivityForResult(intent, 1245)
        StatisticsManager.onEvent("click", "msg_shortcuts_scan")
    }

    @SuppressLint("RestrictedApi")
    override fun createHomeChatPopupWindow(activity: Activity, itemId: Int) {
        val popup = PopupMenu(activity, activity.findViewById(itemId), Gravity.BOTTOM)
        popup.setForceShowIcon()
        popup.menuInflater.inflate(R.menu.fc_menu_home_add, popup.menu)

        // Each of the four flags hides only its own entry, so with all four false the popup shows
        // an empty menu.
        if (!ServiceFactory.getInstance().options.appConfig.conversation.creatGroupByTagMenu) {
            popup.menu.findItem(R.id.create_room_by_tag).isVisible = false
        }
        if (!ServiceFactory.getInstance().options.appConfig.conversation.groupChatMenu) {
            popup.menu.findItem(R.id.create_chat).isVisible = false
        }
        if (!ServiceFactory.getInstance().options.appConfig.conversation.addFriendMenu) {
            popup.menu.findItem(R.id.add_friend).isVisible = false
        }
        if (!ServiceFactory.getInstance().options.appConfig.conversation.scanQrCodeMenu) {
            popup.menu.findItem(R.id.scan_qrcode).isVisible = false
        }

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                when (item.itemId) {
                    R.id.create_chat -> {
                        createGroupChat(activity)
                    }
                    R.id.add_friend -> {
                        addFriend(activity)
                    }
                    R.id.scan_qrcode -> {
                        scanQrCode(activity, true)
                    }
                    R.id.create_room_by_tag -> {
                        // Safe call, so a missing selector service makes this tap do nothing,
                        // while create_chat goes through createGroupChat and its !!.
                        mSelectorService?.createGroupByTag(activity)
                    }
                }

                // Returning true marks every click as handled, including item ids not matched
                // above.
                return true
            }
        })
        popup.show()
        // Logs the opening of the menu; createGroupChat and scanQrCode log their own events, while
        // addFriend and the tag option log none.
        StatisticsManager.onEvent("click", "msg_shortcuts")
    }

    @SuppressLint("RestrictedApi")
    override fun handleQrCodeScanResult(context: Context, requestCode: Int, resultCode: Int, intent: Intent?) {
        // Other request codes and a null intent are ignored without any message.
        if (requestCode == 1245) {
            if (null != intent) {
                val qrCodeResult = intent.getStringExtra("SCAN_RESULT")

                when {
                    // A missing SCAN_RESULT extra gives null, null?.isUrl() is null and not true,
                    // so it falls through to the toast just like non-URL text.
                    qrCodeResult?.isUrl() == true -> {
                        WebViewActivity.start(context, qrCodeResult)

                    }
                    else -> {
                        val toast = Toast.makeText(context, "暂不支持的类型", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    override fun startPrivateNetDisk(context: Context, name: String) {
        val params = Bundle().apply {
            // The space type travels as the enum constant's name string, here "Private".
            putString("type", SpaceType.Private.name)
        }
        // Shows the private file space fragment route inside the generic container activity,
        // passing name and the type bundle to it.
        FragmentContainerActivity.startRoute(
                context,
                "/finonetdisk/privateFileSpaceFragment",
                name,
                params
        )
    }

    override fun locateToNextChatWithUnreadMessages(fragment: Fragment) {
        mConversationService!!.locateToNextConversationWithUnreadMessages(fragment)
    }


    override fun selectRoomMember(activity: Activity, roomId: String, resCode: Int) {
        ServiceFactory.getInstance().roomManager.selectRoomMember(activity, roomId, resCode)
    }

    override fun notifyConversationDataChanged(fragment: Fragment) {
        // Safe call, so this is a no-op without the conversation service, unlike
        // locateToNextChatWithUnreadMessages which throws.
        mConversationService?.notifyConversationDataChanged(fragment)
    }

    override fun webViewFragment(url: String): Fragment {
        val fragment = WebViewFragment()
        val bundle = Bundle()
        bundle.putString("EXTRA_URL", url)
        // Fragment arguments are kept by the framework when the fragment is recreated, so the URL
        // survives configuration changes.
        fragment.arguments = bundle
        return fragment
    }

    override fun inflateAppsDrawerView(drawerLayout: androidx.drawerlayout.widget.DrawerLayout, drawerViewContainer: ViewGroup) {
    }

    override fun startRoomChat(context: Context?, roomId: String?) {

        // Both null checks only log; the route is still built and navigated with the given values.
        if (context == null) {
            Log.e("ChatUIManagerImpl", "startRoomChat(context, roomId) with null Context.")
        }

        if (roomId == null) {
            Log.e("ChatUIManagerImpl", "startRoomChat(context, roomId) with null roomId.")
        }

        ARouter.getInstance().build("/finoroom/roomActivity")
                    .withString("roomId", roomId)
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(context)
    }

    override fun startRoomChatOnSessionInit(context: Context, roomId: String) {
        // The start is deferred until the session has been initialised; NEW_TASK lets the start
        // work from a non-Activity context.
        onSessionInitOnce {
            ARouter.getInstance().build("/finoroom/roomActivity")
                    .withString("roomId", roomId)
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .navigation(context)
        }
    }

    override fun startRoomChatOnSessionInitWithMessage(context: Context, roomId: String, message: String) {
        onSessionInitOnce {
            ARouter.getInstance().build("/finoroom/roomActivity")
                    .withString("roomId", roomId)
                    .withString("js_message", message)
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .navigation(context)
        }
    }

}
