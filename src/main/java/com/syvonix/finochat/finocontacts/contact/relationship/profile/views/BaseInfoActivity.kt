/*
 * Shared base for contact profile screens. The companion's start routes a user id either to
 * BotInfoActivity or to FriendInfoActivity through intent extras, and the instance side reads
 * those extras back as the viewed user's id and name. Subclasses use the protected helpers to load
 * and enlarge the avatar, toggle a loading dialog, send a friend invitation and show the display
 * name. They must implement enableAddFriendBtn, which the invitation callbacks call. The options
 * menu opens a bottom sheet that dispatches by item id to delete, forward-card, report or plugin
 * actions, and both network requests are bound to end at the activity's DESTROY event.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.profile.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.model.contact.FriendDeleting
import com.syvonix.finochat.model.contact.RoomId
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.MediaViewerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IPluginManager
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.utility.views.LoadingDialog
import com.jakewharton.rxbinding2.view.RxView
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.rest.model.message.BusinessCardInfo
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage
import retrofit2.HttpException
import retrofit2.Response

/**
 * CheckResult is suppressed because the Rx subscribe calls below discard their Disposable and rely
 * on lifecycle binding to stop them instead.
 */
@SuppressLint("CheckResult")
abstract class BaseInfoActivity : BaseActivity() {

    companion object {
        private const val LOG_TAG = "BaseInfoActivity"

        /**
         * Entry point for opening a profile; state, peopleNameFirst and roomId are forwarded only
         * on the friend path, botAppId only on the bot path.
         */
        fun start(
            context: Context,
            userId: String?,
            name: String?,
            state: Long = -1,
            peopleNameFirst: Boolean = false,
            roomId: String? = null,
            botAppId: String? = null
        ) {
            // A null or blank id stops here with a toast, so both private starters below always
            // receive a non-blank userId.
            if (userId.isNullOrBlank()) {
                Toast.makeText(context, "此用户ID为空", Toast.LENGTH_SHORT).show()
                return
            }

            // When no name is given, the id's localpart is used, e.g. "@abc:host" becomes "abc";
            // an id without "@" or ":" passes through whole.
            val peopleName = if (TextUtils.isEmpty(name)) {
                userId.substringAfter("@").substringBefore(":")
            } else {
                name ?: ""
            }

            // isBot decides which concrete profile screen is opened.
            if (isBot(userId)) {
                startBotInfoActivity(context, userId, peopleName, botAppId)
            } else {
                startFriendInfoActivity(context, userId, peopleName, state, peopleNameFirst, roomId)
            }

        }

        /**
         * The extra keys written here must match the ones read by mPeopleName, mUserId and the bot
         * screen.
         */
        private fun startBotInfoActivity(
            context: Context,
            userId: String?,
            peopleName: String?,
            botAppId: String?
        ) {
            val intent =
                Intent(context, BotInfoActivity::class.java).apply {
                    putExtra("userId", userId)
                    putExtra("name", peopleName)
                    putExtra("botAppId", botAppId)
                }
            context.startActivity(intent)
        }

        /**
         * "state" is put as a Long, so the receiver must read it with a Long getter to get the
         * value back.
         */
        private fun startFriendInfoActivity(
            context: Context,
            userId: String?,
            peopleName: String?,
            state: Long = -1,
            peopleNameFirst: Boolean = false,
            roomId: String? = null
        ) {
            val intent =
                Intent(context, FriendInfoActivity::class.java).apply {
                    putExtra("userId", userId)
                    putExtra("name", peopleName)
                    putExtra("PEOPLE_NAME_FIRST", peopleNameFirst)
                    putExtra("roomId", roomId)
                    putExtra("state", state)
                }
            context.startActivity(intent)
        }

    }

    /**
     * Both extras fall back to an empty string, so mUserId and mPeopleName are never null;
     * sendInvitation treats an empty mUserId as nothing to invite.
     */
    protected val mPeopleName by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra("name") ?: "" }
    protected val mUserId by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra("userId") ?: "" }

    /**
     * Resolved at construction, so the activity throws at creation if there is no current session.
     */
    protected val mSession: MXSession =
        ServiceFactory.getInstance().sessionManager.currentSession!!
    /**
     * Room id used as the target of forwarded business cards; it stays empty until assigned.
     */
    protected var mRoomId: String = ""

    /**
     * Created lazily on first show, on the main thread, which is why no synchronization is
     * requested.
     */
    protected val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this, getString(R.string.fc_is_loading))
    }

    /**
     * 查看用户大头像
     */
    private fun viewAvatar() {
        // Asks the avatar loader for the user's URL and appends size parameters for the enlarged
        // view.
        val url = ImageLoaders.userAvatarLoader().getUrl(mUserId) + "&width=500&height=500"
        val mediaViewerData = MediaViewerData(
            "",
            "",
            url,
            "",
            userId = mUserId
        )
        // The avatar view is passed along so the viewer can animate from it; the layout must
        // contain R.id.avatar.
        MediaViewerActivity.start(this, mediaViewerData, 1, findViewById<RoundedImageView>(R.id.avatar))
    }

    /**
     * Disables the send_message view while loading so it cannot be pressed twice; the layout must
     * contain that id.
     */
    protected fun changeLoadingStatus(isLoading: Boolean) {
        if (isLoading) {
            findViewById<TextView>(R.id.send_message).isEnabled = false
            loadingDialog.show()
        } else {
            findViewById<TextView>(R.id.send_message).isEnabled = true
            loadingDialog.dismiss()
        }
    }

    protected fun initAvatar() {
        ImageLoaders.userAvatarLoader().loadByUserId(this, mUserId, findViewById<RoundedImageView>(R.id.avatar))

        // Taps on the avatar are throttled to one per second and stop with the activity's
        // lifecycle.
        RxView.clicks(findViewById<RoundedImageView>(R.id.avatar)).compose(bindToLifecycle<Any>())
            .throttleFirst(1, TimeUnit.SECONDS).subscribe { viewAvatar() }
    }

    /**
     * Every error is logged, but only a socket timeout adds a user-facing toast; callers show
     * their own message for other failures.
     */
    protected fun networkException(it: Throwable) {
        Log.e(LOG_TAG, "networkException", it)

        if (it is SocketTimeoutException) {
            toast(getString(R.string.connection_timeout))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fc_menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Chooses the noun, bot or friend, used in the delete label and in the confirmation text.
        val typeTxt = if (this is BotInfoActivity) {
            getString(R.string.fc_robot)
        } else {
            getString(R.string.fc_friend)
        }
        if (menuItem.itemId == R.id.more) {
            // The delete option appears only if the user exists in the local friend table and the
            // app config enables friend deletion.
            val friend = DbService.daoSession.friendDao.load(mUserId)
            val menuBottomSheet = BottomSheet.Builder(this)
            val items = FinoChatClient.getInstance().pluginManager().getPersonDetailOptionMenuItems()
            // Plugin items get their id plus 3 so they sit above the built-in ids 0 to 3; the else
            // branch subtracts 3 before handing the item back to the plugin.
            items.map { BottomSheetMenuItem(this, it.id + 3, it.name, null) }
                    .forEach { menuBottomSheet.addMenuItem(it) }
            if (friend != null && ServiceFactory.getInstance().options.appConfig.contact.deleteFriend) menuBottomSheet.addMenuItem(BottomSheetMenuItem(this, 1, getString(R.string.delete) + typeTxt, null))
            menuBottomSheet.addMenuItem(BottomSheetMenuItem(this, 2, getString(R.string.forward_card), null))
            menuBottomSheet.addMenuItem(BottomSheetMenuItem(this, 0, getString(R.string.cancel), null))
            // Item 0 (cancel) falls into no case that acts on it except the plugin branch, where
            // its id becomes -3.
            menuBottomSheet.setListener(SimpleBottomSheetListener { _, item, _ ->
                        when (item.itemId) {
                            1 -> {
                                // Deletion runs only after the user confirms; the positive button
                                // is coloured red after the dialog is shown.
                                alert(Appcompat, "${getString(R.string.fc_confirm_delete)}$typeTxt？") {
                                    negativeButton(R.string.cancel) {
                                    }
                                    positiveButton(R.string.confirm) {
                                        it.dismiss()
                                        deleteFriend()
                                    }
                                }.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FF0000"))

                            }
                            2 -> {
                                val businessCard = BusinessCardMessage().apply {
                                    val userInfo = BusinessCardInfo()
                                    userInfo.user_id = this@BaseInfoActivity.mUserId
                                    userInfo.user_name = this@BaseInfoActivity.mPeopleName
                                    this@apply.info = userInfo
                                }
                                // The card carries the viewed user's id and name and is serialized
                                // to JSON together with mRoomId for the forward service.
                                val forwardContent = ForwardContent(businessCard.toJson(), mRoomId)
                                ARouter.getInstance().navigation(IForwardManager::class.java)
                                        .sendForward(this@BaseInfoActivity, forwardContent)
                            }
                            3 -> {
                                //举报
                                val awayConfig = ServiceFactory.getInstance().options
                                val hostRobot = awayConfig.apiURLTrimmed
                                // The report page address is the trimmed API base URL plus this
                                // path, filled with the current user's id and the viewed user's
                                // id.
                                val link = "/complaint/report/h5/#/report?userId=%s&reportedUserId=%s&id=%s&name=%s&type=%s"
                                val s = String.format(link, mSession.myUserId, mUserId, "", "", "")
                                val url = "$hostRobot$s"
                                WebViewActivity.start(this@BaseInfoActivity, url)
                            }
                            else -> {
                                // Plugin listeners receive the viewed user's id under the key
                                // "userId".
                                val map = mapOf("userId" to mUserId)
                                FinoChatClient.getInstance()
                                        .pluginManager()
                                        .getPersonDetailOptionMenuSelectListener()
                                        ?.onMenuSelect(this@BaseInfoActivity, IPluginManager.MenuItem(item.itemId - 3, item.title.toString(), 0), map)
                            }
                        }
                    })
            menuBottomSheet.show()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * 非好友添加好友功能
     * */
    protected fun sendInvitation() {

        // No request is made without a target user.
        if (mUserId.isEmpty()) {
            return
        }

        val accessToken = mSession.credentials.accessToken
        val sendInvitation = SendInvitation(mSession.myUserId, mUserId, accessToken, mPeopleName)
        // Subscribes on the IO scheduler and observes on the main thread so the toasts and button
        // changes happen on the UI thread; the request is disposed at DESTROY.
        RetrofitUtil.apiService().addFriend(sendInvitation)
                .throttleFirst(5, TimeUnit.SECONDS)
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<RoomId> {
                    // On success the add button is disabled so the same invitation is not sent
                    // again.
                    override fun accept(roomId: RoomId) {
                        enableAddFriendBtn(false)
                        Toast.makeText(this@BaseInfoActivity, R.string.have_been_invited_as_friend, Toast.LENGTH_SHORT).show()
                    }
                }, object : Consumer<Throwable> {
                    // On failure the button is re-enabled for a retry; an HTTP error shows its
                    // status code, anything else a generic message, and networkException may add a
                    // timeout toast.
                    override fun accept(it: Throwable) {
                        enableAddFriendBtn(true)
                        if (it is HttpException) {
                            Toast.makeText(this@BaseInfoActivity, "添加好友失败：" + it.code(), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(this@BaseInfoActivity, "添加好友失败，未知错误", Toast.LENGTH_LONG).show()
                        }
                        Log.e(LOG_TAG, "sendInvitation", it)
                        networkException(it)
                    }
                })
    }

    /**
     * Called with false after a successful invitation and with true after a failed one.
     */
    abstract fun enableAddFriendBtn(enable: Boolean)

    /**
     * Deletes the viewed user as a friend and, on success, tells contact lists to refresh and
     * closes this screen.
     */
    fun deleteFriend() {
        asyncIO(
            contactsApi
                .deleteFriend(FriendDeleting(this.mUserId))
                .bindUntilEvent(this, ActivityEvent.DESTROY)
        )
            .subscribe(object : Consumer<Response<Void>> {
                override fun accept(t: Response<Void>) {
                    // Any status outside 200 to 299 is a failure: 429 and 500 get their own
                    // messages, and any other code, e.g. 404, shows the server-error text followed
                    // by "404".
                    if (200 > t.code() || 299 < t.code()) {
                        if (t.code() == 429) {
                            Toast.makeText(
                                this@BaseInfoActivity,
                                getString(R.string.frequency_too_high),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (t.code() == 500) {
                            Toast.makeText(
                                this@BaseInfoActivity,
                                getString(R.string.server_internal_exception),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@BaseInfoActivity,
                                this@BaseInfoActivity.getString(R.string.server_internal_exception) + t.code(),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            this@BaseInfoActivity,
                            getString(R.string.net_del_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Posts a contacts UI event so other screens can react, then finishes
                        // because the profile no longer applies.
                        RxBus.post(ContactsUIEvent(true))
                        finish()
                    }
                }
            }, object : Consumer<Throwable> {
                // Transport errors arrive here instead of as a response; an unknown host gets a
                // network-specific message.
                override fun accept(t: Throwable) {
                    Log.e("BaseInfoActivity", "setFriendFunction", t)
                    if (t is UnknownHostException) {
                        Toast.makeText(
                            this@BaseInfoActivity,
                            getString(R.string.failed_delete_friends_network),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@BaseInfoActivity,
                            getString(R.string.failed_delete_friends_unknown),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * 把备注名称或昵称填充到控件 textView 中
     *
     * @param textView
     */
    protected fun setRawName(textView: TextView) {
        // The text comes from RemarkManager for mUserId and not from the name extra.
        textView.text = RemarkManager.globalDisplayName(mUserId)
    }
}
