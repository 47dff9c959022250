/*
 * Lets the user choose contacts and group chats for forwarding a cloud-space file, then forwards
 * it to all of them. Each selector screen returns its choice through onActivityResult, which fills
 * contactsIds and groupsList and shows up to six names as a summary. The Send menu item goes
 * through a throttled subject into clickSensButton. For contacts, that first runs
 * sendSingleMessageBeforeForword and then sendForwardMulti. sendForwardMulti makes sure each
 * chosen contact has an enterable room, adds the friends' room ids to groupsList and passes the
 * combined list to sendForward. contactsIds and groupsList are shared, mutable state that both the
 * selection path and the send path read and change.
 */
package com.syvonix.finochat.netdisk.securityWall

import android.os.Parcelable
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.view.removeRedundantSymbol
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelector
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.matrix.roomType
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MD5Utils
import com.syvonix.utility.views.LoadingDialog
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

import org.gallarel.androidsdk.rest.model.RoomMember

@SuppressLint("CheckResult")
@Keep
class SpaceForwardActivity : BaseSpaceForwardActivity() {

    /**
     * Send taps are pushed into this subject so that the throttle in init can drop repeat taps.
     */
    private val mRefreshSubject = io.reactivex.subjects.PublishSubject.create<Boolean>()

    private val singleChatUserIdList: ArrayList<String> = ArrayList()
    /**
     * Holds the user ids from the last contact selection. An empty list makes clickSensButton skip
     * the statement step.
     */
    private var contactsIds = ArrayList<String>()
    private var contactsName = ArrayList<String>()
    /**
     * Holds the room ids chosen in the group selector. sendForwardMulti later appends the
     * contacts' room ids to this same list, so it keeps growing.
     */
    private var groupsList = ArrayList<String>()

    companion object {
        private const val TAG = "SpaceForwardActivity"
        // Request codes that tell onActivityResult which selector is returning.
        private const val EXTRA_FOR_CONTACTS = 0x100
        private const val EXTRA_FOR_GROUPS = 0x101
        @JvmStatic
        fun start(context: Context, spaceFile: SpaceFile, isGroup: Boolean = false) {
            // The cast picks the Parcelable overload of putExtra, which onCreate reads back with
            // getParcelableExtra under the "file" key.
            context.startActivity(
                Intent(context, SpaceForwardActivity::class.java)
                    .putExtra("file", spaceFile as Parcelable)
                    .putExtra("isGroup", isGroup)
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection or a missing result intent leaves the earlier selection untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                EXTRA_FOR_CONTACTS -> {
                    // The names only fill the summary text. The ids, set on the next line, drive
                    // the send. If the result has no id list, the old ids stay.
                    data.getStringArrayListExtra("EXTRA_RESULT_LIST_NAME")?.let { setContactsName(it) }
                    data.getStringArrayListExtra("EXTRA_RESULT_LIST")?.let { contactsIds = it }
                }
                EXTRA_FOR_GROUPS -> {
                    // The group selector returns room ids. setGroupsList turns them into display
                    // names for the summary.
                    data.getStringArrayListExtra("EXTRA_RESULT_LIST")?.let {
                        setGroupsList(it)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activty_secure_wall)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.forwarding_settings)
        val file = intent.getParcelableExtra<SpaceFile>("file")
        // Fails at once if the activity was started without the "file" extra. start() always
        // supplies it.
        this.file = file!!
        initSecurityWallFragment()
        // throttleFirst drops clicks for two seconds after the first one, so a double tap opens
        // only one selector.
        RxView.clicks(findViewById<RelativeLayout>(R.id.sendToContacts)).throttleFirst(2L, TimeUnit.SECONDS)
            .subscribe {
                // Sends the current contactsIds into the selector. The request code brings the
                // result back to the EXTRA_FOR_CONTACTS branch.
                ARouter.getInstance().navigation(SelectorService::class.java)
                    .selectForResult(this, contactsIds, contactsIds, EXTRA_FOR_CONTACTS, true)
            }
        RxView.clicks(findViewById<RelativeLayout>(R.id.sendToGroup)).throttleFirst(2L, TimeUnit.SECONDS)
            .subscribe {
                ChatSelector
                    .from(this@SpaceForwardActivity)
                    .userId(mMyUserId)
                    .allowSearch(true)
                    .defaultSelectedChats(groupsList)
                    .onlyGroupChats(true)
                    .title(getString(R.string.fc_forward_to_group))
                    .build().startForResult(EXTRA_FOR_GROUPS)
            }
    }

    private fun addPrefix(view: TextView) {
        // This replaces the whole text with the "selected" prefix, which also clears any names
        // from an earlier selection.
        view.text = getString(R.string.fc_selected)
        view.visibility = View.VISIBLE
    }

    private fun setContactsName(contactsName: ArrayList<String>) {
        this.contactsName = contactsName
        // Only the first six names are appended, each followed by the separator "、". For example,
        // eight contacts show six names.
        Observable.fromIterable(contactsName).compose(bindToLifecycle()).take(6)
            .subscribe({ item ->
                findViewById<TextView>(R.id.sendToContactsList).append("$item、")
            }, {}, {
                // On completion the trailing "、" left after the last name is removed.
                val view = findViewById<TextView>(R.id.sendToContactsList)
                view.removeRedundantSymbol("、")
            }, {
                // This fourth callback runs on subscription, before any name is appended. That is
                // why the prefix comes first and old text is wiped.
                val view = findViewById<TextView>(R.id.sendToContactsList)
                addPrefix(view)
            })
    }

    private fun setGroupsList(groupList: ArrayList<String>) {
        this.groupsList = groupList
        // Room lookup and name resolution run on an IO thread. Appending to the TextView happens
        // back on the main thread.
        Observable.fromIterable(groupList)
            .compose(bindToLifecycle()).subscribeOn(Schedulers.io()).map {
                // Each id from the group selector is treated as a room id in the current session.
                val room = mSession.dataHandler.getRoom(it)
                RoomUtils.getRoomDisplayName(
                    this@SpaceForwardActivity,
                    ServiceFactory.getInstance().sessionManager.currentSession!!, room)
            }.take(6).filter { it.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                findViewById<TextView>(R.id.sendToGroupList).append("$it、")
            }, {
                // On an error only a log line is written. The names appended so far stay, and no
                // trailing separator is removed.
                Log.e(TAG, it.message ?: "")
            }, {
                val view = findViewById<TextView>(R.id.sendToGroupList)
                view.removeRedundantSymbol("、")
            }, {
                val view = findViewById<TextView>(R.id.sendToGroupList)
                addPrefix(view)
            })
    }


    private fun clickSensButton() {
        Log.e(TAG, "clickOnSend.")
        // With nothing selected, only a hint toast appears and nothing is sent.
        if (contactsIds.isEmpty() and groupsList.isEmpty()) {
            val hint = getString(R.string.select_contact_group)
            val toast = Toast.makeText(this@SpaceForwardActivity, hint, Toast.LENGTH_SHORT)
            toast.show()
        } else {
            // Group-only selections go straight to forwarding. Any contact first goes through the
            // statement step, which then calls sendForwardMulti itself.
            if (contactsIds.isEmpty()) {
                sendForwardMulti()
            } else {
                sendSingleMessageBeforeForword(contactsIds)
            }
        }
    }

    init {
        // Only the first Send within two seconds gets through. The subscription lasts until the
        // activity is destroyed.
        mRefreshSubject.throttleFirst(2, TimeUnit.SECONDS).bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe {
                clickSensButton()
            }
    }


    /**
     * Built on first use, without thread synchronisation, with the "adding friends" text shown
     * while contact rooms are being created.
     */
    protected val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this, getString(R.string.adding_friends))
    }

    private fun sendForwardMulti() {
        // Counts the contacts that have no room id in ContactsCache. For example, three contacts
        // with one missing cache entry give a count of 1.
        var allContactsCount = 0
        contactsIds.forEach {
            val r = ContactsCache.get(it)
            if (r.isNullOrBlank()) {
                allContactsCount++
            }
        }
        // Contacts without a cached room need an addFriend request first. If every contact already
        // has a room, the else branch forwards at once.
        if (allContactsCount > 0) {
            val accessToken =
                ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken

            var actualContactsCount = 0
            contactsIds.forEach { userId ->
                val result = ContactsCache.get(userId)
                if (result.isNullOrBlank()) {
                    // The dialog is shown once for the whole batch, not once per friend request.
                    if (!loadingDialog.isShowing) {
                        loadingDialog.show()
                    }
                    val sendInvitation = SendInvitation(
                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                        userId, accessToken, ""
                    )
                    var disposable: Disposable? = null
                    val handler = Handler()
                    // Each missing contact gets its own addFriend request, built from the current
                    // user's id and access token.
                    val addFriendObservable = RetrofitUtil.apiService()
                        .addFriend(sendInvitation)
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .throttleFirst(5, TimeUnit.SECONDS)
                    addFriendObservable
                        .asyncIO()
                        .subscribe({
                            Log.i(
                                "ForwardActivity",
                                "sendInvitationAndEnter() - RoomId from server: ${it.roomId}"
                            )
                            val roomId = it.roomId
                            // Caching the returned room id means later sends skip addFriend for
                            // this contact. The posted event notifies other contact screens.
                            ContactsCache.put(userId, roomId)
                            RxBus.post(ContactsUIEvent(true))
                            // Polls the local store every 100 ms until the new room can be
                            // entered. Only then is it counted as ready.
                            val observable =
                                Observable.interval(100, TimeUnit.MILLISECONDS)
                                    .filter {
                                        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getRoom(
                                            roomId
                                        ).canEnter()
                                    }
                                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                disposable = observable
                                    .asyncIO()
                                    .subscribe({
                                        // The first ready signal stops the polling, so each
                                        // contact is counted once.
                                        disposable?.dispose()
                                        // When the count of ready rooms reaches allContactsCount,
                                        // the final step is scheduled. With two new contacts, the
                                        // second ready room schedules it after 2000 × 2 = 4000 ms.
                                        actualContactsCount++
                                        if (actualContactsCount >= allContactsCount) {
                                            handler.postDelayed({
                                                // The delay is long enough for the activity to be
                                                // closed meanwhile. In that case nothing is
                                                // dismissed or sent.
                                                if (isFinishing || isDestroyed) return@postDelayed
                                                loadingDialog.dismiss()
                                                // Each contact is mapped to the friend record stored
                                                // for it. Contacts without a record are skipped, and
                                                // rooms already in groupsList are not added twice.
                                                contactsIds.asSequence()
                                                    .mapNotNull {
                                                        DbService.daoSession.friendDao.queryBuilder()
                                                            .where(FriendDao.Properties.ToFcid.eq(it)).unique()
                                                    }
                                                    .filter {
                                                        !groupsList.contains(it.roomId)
                                                    }
                                                    .forEach {
                                                        groupsList.add(it.roomId)
                                                    }
                                                sendForward(groupsList)
                                            }, 2000L * allContactsCount)
                                        }
                                    }, {
                                        // A polling error stops the polling and closes the dialog.
                                        // The count never reaches its target, so nothing is
                                        // forwarded.
                                        disposable?.also {
                                            it.dispose()
                                        }
                                        Log.e("ForwardActivity", "sendInvitationAndEnter $it")
                                        loadingDialog.dismiss()
                                    })
                        }, {
                            // If the addFriend request fails, only the dialog is closed. The
                            // forward is never sent for this batch.
                            loadingDialog.dismiss()
                        })
                }
            }
        } else {
            // Every contact already has a room, so friend room ids are merged into groupsList
            // without duplicates and the forward goes out at once.
            contactsIds.asSequence()
                .mapNotNull {
                    DbService.daoSession.friendDao.queryBuilder()
                        .where(FriendDao.Properties.ToFcid.eq(it)).unique()
                }
                .filter {
                    !groupsList.contains(it.roomId)
                }
                .forEach {
                    groupsList.add(it.roomId)
                }
            sendForward(groupsList)
        }
    }

    private fun sendSingleMessageBeforeForword(userIdList: ArrayList<String>) {
        // Runs in the activity's lifecycle scope. The loop suspends on each tag request, and
        // sendForwardMulti starts only after the loop ends.
        lifecycleScope.launch {
            val authorization =
                ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.authorization
            userIdList.forEach { userId ->
                //通过用户id获取房间id
                val room = ServiceFactory.getInstance().chatRoomManager.getRoom(
                    ContactsCache.get(
                        userId
                    )
                )
                // Only rooms whose type equals the single-chat string are checked. Other rooms are
                // skipped without a statement.
                if (room.roomType == context!!.getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) {

                    // The last member who is not the current user becomes the peer. A room with no
                    // other member leaves userId null, and the next step fills it with the current
                    // user's own id.
                    var otherMember = RoomMember()
                    room.members.forEach {
                        if (it.userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId) {
                            otherMember = it
                        }
                    }
                    if (otherMember.userId == null) {
                        otherMember.userId =
                            ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                    }
                    // A statement is considered only when the peer's organization name differs
                    // from the current user's.
                    if (AppUtils.getOrganizationName(
                            ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                        ) != AppUtils.getOrganizationName(otherMember.userId)
                    ) {
                        try {
                            val targetUserId = otherMember.userId
                            val result = RetrofitUtil.apiService()
                                .getSingleChatStatementTagsSuspend(targetUserId, authorization)
                            // An empty tag list skips to the next contact. A null result throws
                            // and is handled by the catch below.
                            if (result!!.tags.isEmpty()) {
                                return@forEach
                            }
                            //是 "单聊" 标签用户并且 今天 未发送过
                            val needSend = result.tags.contains("单聊声明")
                            val sharedPreferences =
                                getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                            //mxid + serviceUrl + SINGLE_CHAT_STATEMENT_SEND_SYSTEM_LAST+RoomId 今日未发送过
                            val key = MD5Utils.getMD5String(
                                otherMember.userId + AppUtils.getApiURL(context) +
                                    "single_chat_statement_send_system_last" + room.roomId
                            )
                            // A statement is sent only when the tag is present and the stored time
                            // is before today's midnight. A missing key reads as 0, so the first
                            // send always passes. This allows at most one statement a day.
                            if (needSend && sharedPreferences.getLong(
                                    key,
                                    0
                                ) < AppUtils.getTodayZero()
                            ) {
                                // Sends a greeting that names the user's organization, with "@"
                                // removed, and their display name, tagged with the "text/identity"
                                // type.
                                FinoChatClient.getInstance().chatRoomManager().getMessageSendService(
                                    room
                                ).sendTextMessage(
                                    "你好,我是" + AppUtils.getOrganizationName(
                                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                                    ).replace("@", "") + "的" + ServiceFactory.getInstance().sessionManager.currentSession!!.myUser.displayname,
                                    null, null, null, null, "text/identity"
                                )
                                // commit() writes the timestamp synchronously, so a second send on
                                // the same day sees it.
                                sharedPreferences.edit().putLong(key, System.currentTimeMillis())
                                    .commit()
                            }
                        } catch (e: Exception) {
                            // A failure for one contact is only logged. The loop continues and the
                            // forward still goes out.
                            Log.d("sendSingleMessageBeforeForword", "获取单聊认证状态失败")
                        }
                    }
                }
            }
            // Runs after all statements, whatever their outcome, so the forward always follows the
            // statement step.
            sendForwardMulti()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        // The menu's complete item is relabelled as Send.
        menu.findItem(R.id.complete).title = getString(R.string.send)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.complete -> {
                // The tap goes into the subject instead of calling clickSensButton directly, so
                // the two-second throttle applies.
                mRefreshSubject.onNext(true)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
