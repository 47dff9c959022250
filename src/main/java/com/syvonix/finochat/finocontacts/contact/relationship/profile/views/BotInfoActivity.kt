/*
 * Shows a bot's profile and lets the user either open the chat with the bot or send it an
 * invitation, then waits for the bot to join a direct room before entering it. onCreate reads the
 * local friend row to choose the button mode, fetches the description over the network, and
 * registers a session event listener. When the bot joins, the listener rereads the friend row and
 * polls the room store every 100 ms until the room can be entered, then opens the room screen. A
 * leave by the current user from mRoomId closes the page, and onDestroy stops the poll and
 * unregisters the listener.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.profile.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.getContactsApi
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.jakewharton.rxbinding2.view.clicks
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.finocontacts_activity_bot_info.*
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.JsonUtils
import java.util.concurrent.TimeUnit

/**
 * 通讯录 - 机器人详情页
 */
@SuppressLint("CheckResult")
class BotInfoActivity : BaseInfoActivity() {

    /**
     * Added to the current session's data handler in initEventListener and removed by the same
     * reference in onDestroy. It is null until onCreate registers it.
     */
    private var mEventsListener: MXEventListener? = null
    /**
     * Holds the room-polling subscription from tryToEnterRoom, so the poll can stop itself on
     * success or error and be disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_bot_info)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, "")
        // The button mode is set asynchronously from the local database, so the button keeps its
        // layout label until that read finishes.
        inviteButton()

        setRawName(findViewById(R.id.friend_name))

        initAvatar()

        getBotDescription()
        initEventListener()

        val scrollView = findViewById<NestedScrollView>(R.id.scrollView)
        // The name shows in the toolbar only after scrolling past the header container. For
        // example, with baseContainer 300 px tall, scrollY 300 sets the title and scrollY 299
        // clears it. The blank checks stop the title being reassigned on every scroll tick.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY >= baseContainer.measuredHeight) {
                if (toolbar.title.isBlank()) {
                    toolbar.title = friend_name.text
                }
            } else {
                if (toolbar.title.isNotBlank()) {
                    toolbar.title = ""
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.removeListener(mEventsListener)
    }

    private fun getBotDescription() {
        getContactsApi().getBotInfo(mUserId)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bo ->
                val introduction = findViewById<TextView>(R.id.introduction)
                // A null description or detail shows as empty text. The description view is
                // reached nullably, so a missing view is skipped.
                introduction.text = bo.description ?: ""
                description?.let {
                    it.text = bo.detail ?: ""
                }
            }) { e ->
                Log.e(TAG, "getBotDescription", e)
            }
    }

    private fun initEventListener() {
        mEventsListener = object : MXEventListener() {
            override fun onLiveEvent(event: Event, roomState: RoomState?) {

                // Missing content or a missing membership field gives "", which matches neither
                // "join" nor "leave", so such events fall through both branches.
                val evContent = JsonUtils.toEventContent(event.contentAsJsonObject)
                val memberShip = evContent?.membership ?: ""
                val joined = "join" == memberShip
                val selfJoin = TextUtils.equals(event.stateKey, mUserId)
                val isDirect = roomState?.is_direct ?: false

                // The enter path runs only when the state key is the bot's own id, the membership
                // is join and the room is flagged direct. The event type is not checked in this
                // branch.
                if (selfJoin && joined && isDirect) {

                    loadingDialog.show()

                    // Entering only starts 4 seconds after the bot joins, and the friend row is
                    // then read once. If no row exists by then, the filter drops the value, and
                    // only the completion handler runs, closing the loading dialog.
                    Observable.just(0)
                        .delay(4, TimeUnit.SECONDS)
                        .bindUntilEvent(this@BotInfoActivity, ActivityEvent.DESTROY)
                        .asyncIO()
                        .subscribe {
                            // The button is put in invite mode before the lookup and returned to
                            // chat mode only when a real friend row is found.
                            enableAddFriendBtn(false)
                            // Lets the completion handler tell whether onNext ran. On success the
                            // dialog stays open until tryToEnterRoom dismisses it.
                            var found = false
                            Observable.fromCallable {
                                DbService.daoSession.friendDao.load(mUserId) ?: Friend.NULL_FRIEND
                            }.filter { it != Friend.NULL_FRIEND }
                                .compose(bindToLifecycle<Friend>())
                                .bindUntilEvent(this@BotInfoActivity, ActivityEvent.DESTROY)
                                .asyncIO()
                                .subscribe({ friend ->
                                    found = true
                                    // This room id is what tryToEnterRoom polls for and what the
                                    // chat button navigates to.
                                    mRoomId = friend.roomId
                                    enableAddFriendBtn(true)
                                    tryToEnterRoom()
                                }, { e ->
                                    loadingDialog.dismiss()
                                    networkException(e)
                                }) {
                                    if (!found && !isDestroyed) {
                                        loadingDialog.dismiss()
                                    }
                                }
                        }
                } else if (event.type == Event.EVENT_TYPE_STATE_ROOM_MEMBER && "leave" == memberShip) {

                    val sender = event.sender
                    // The !! throws if there is no current session when a leave event arrives.
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    val userId = session.myUserId

                    // Only a leave by the signed-in user from this bot's room shows the toast and
                    // closes the page. Leaves by other members are ignored.
                    if (sender == userId && event.roomId == mRoomId) {
                        Toast.makeText(this@BotInfoActivity, getString(R.string.net_del_ok), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }

        // With no current session the listener is never added, so join and leave events are not
        // seen.
        ServiceFactory.getInstance()
            .sessionManager.currentSession?.dataHandler?.addListener(mEventsListener)
    }

    private fun inviteButton() {
        Observable.fromCallable {
            // The sentinel stands in for a missing row because RxJava 2 fromCallable cannot emit
            // null.
            DbService.daoSession.friendDao.load(mUserId) ?: Friend.NULL_FRIEND
        }.bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ friend ->
                mRoomId = friend.roomId
                // mRoomId is copied even from the sentinel, but chat mode is enabled only for a
                // real row.
                enableAddFriendBtn(friend != Friend.NULL_FRIEND)
            }) { e ->
                Log.e(TAG, "inviteButton", e)
            }
    }

    fun tryToEnterRoom() {

        // Each 100 ms tick looks the room up in the store and passes only when canEnter holds.
        // Because canEnter is called without a safe call, it receives null when the session, store
        // or room is absent.
        disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
            .filter {
                val room = ServiceFactory.getInstance()
                    .sessionManager.currentSession
                    ?.dataHandler?.store
                    ?.getRoom(mRoomId)

                return@filter room.canEnter()
            }
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .asyncIO()
            .subscribe({
                // The first passing tick dismisses the dialog and disposes the poll, so later
                // ticks cannot navigate a second time.
                loadingDialog.dismiss()
                disposable?.dispose()

                finish()

                ARouter.getInstance()
                    .build("/finoroom/roomActivity")
                    .withString("roomId", mRoomId)
                    .withString("callId", null)
                    .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .navigation(this)
            }) { e ->
                loadingDialog.dismiss()
                // The handle is cleared after an error so a failed poll is not kept.
                disposable?.dispose()
                disposable = null
                Log.e(TAG, "tryToEnterRoom", e)
            }
    }

    /**
     * When true, the label becomes "start chatting" and clicks, taken at most once per 2 s, open
     * the room and finish. When false, clicks at most once per 3 s call sendInvitation, and the
     * label is left unchanged.
     */
    override fun enableAddFriendBtn(enable: Boolean) {
        if (enable) {
            add_as_friend.text = getString(R.string.start_chatting)

            add_as_friend.clicks()
                .throttleFirst(2, TimeUnit.SECONDS)
                .bindToLifecycle(this)
                .subscribe {
                    // This path navigates first and finishes afterwards, while tryToEnterRoom
                    // finishes before navigating. Both use CLEAR_TOP.
                    ARouter.getInstance()
                        .build("/finoroom/roomActivity")
                        .withString("roomId", mRoomId)
                        .withString("callId", null)
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation(this)
                    finish()
                }
        } else {
            add_as_friend.clicks()
                .throttleFirst(3, TimeUnit.SECONDS)
                .bindToLifecycle(this)
                .subscribe {
                    sendInvitation()
                }
        }
    }

    companion object {
        private const val TAG = "BotInfoActivity"

        /**
         * Starts the page with a plain intent that carries no extras.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, BotInfoActivity::class.java))
        }
    }
}
