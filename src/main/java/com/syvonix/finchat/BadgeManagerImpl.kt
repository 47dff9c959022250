/*
 * Keeps the badge counters the app shows. The message and invite counts come from the current
 * session's room summaries through loadMessageCount, which sessionListener reruns on live events,
 * read receipts and room changes once setListenersToSession has attached it to a session. Every
 * setter and every recount ends in notifyUpdate, which signals the LiveData and calls each
 * registered listener on the UI thread. resetBadgeCountListener detaches from the session and sets
 * every count back to zero.
 */
package com.syvonix.finchat

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.syvonix.finochat.services.IBadgeManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.UiThreadUtil
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The badge counts: unread messages and invitations from the current session's room summaries, and the
 * notice, sales, order and task counts the app sets.
 */
class BadgeManagerImpl : IBadgeManager {

    /**
     * Written directly by callers, and counted into getAllNoticeCount and so into
     * getWorkBadgeCount.
     */
    override var unReadNoticeCount: Int = 0

    override var unReadSalesCount: Int = 0

    private var unhandledOrderCount = 0

    private var unReadTaskCount = 0

    private var unReadMessageCount = 0

    private var inviteRoomCount = 0

    /**
     * Carries no data: each post only tells observers that some count changed, and they then read
     * the getters.
     */
    private val notificationChange = MutableLiveData<Unit>()

    /**
     * Copy-on-write, so notifyUpdate can iterate on the UI thread while listeners are added or
     * removed on other threads.
     */
    private val listeners = CopyOnWriteArrayList<IBadgeManager.OnBadgeCountUpdateListener>()

    /**
     * The session that sessionListener is attached to, kept so the listener can be removed from it
     * when the session changes or on reset.
     */
    private var session: MXSession? = null

    // 房间事件、已读回执、加入或离开房间后重新计数
    private val sessionListener = object : MXEventListener() {
        override fun onLiveEvent(event: Event, roomState: RoomState) = loadMessageCount()
        override fun onLiveEventsChunkProcessed(fromToken: String?, toToken: String?) = loadMessageCount()
        override fun onInitialSyncComplete(toToken: String) = loadMessageCount()
        override fun onReceiptEvent(roomId: String, senderIds: List<String>) = loadMessageCount()
        override fun onJoinRoom(roomId: String) = loadMessageCount()
        override fun onLeaveRoom(roomId: String) = loadMessageCount()
        override fun onNewRoom(roomId: String) = loadMessageCount()
    }

    /**
     * For example, 3 unread notices and 2 unread sales give 5.
     */
    override fun getAllNoticeCount(): Int = unReadNoticeCount + unReadSalesCount

    override fun getInviteRoomCount(): Int = inviteRoomCount

    override fun getMessageAndInviteCount(): Int = unReadMessageCount + inviteRoomCount

    override fun getUnReadMessageCount(): Int = unReadMessageCount

    override fun getUnhandledOrderCount(): Int = unhandledOrderCount

    override fun setUnhandledOrderCount(orderCount: Int) {
        unhandledOrderCount = orderCount
        notifyUpdate()
    }

    override fun getNotificationChange(): MutableLiveData<Unit> = notificationChange

    /**
     * A listener already present is not added again, so it is called once per update.
     */
    override fun addBadgeCountUpdateListener(listener: IBadgeManager.OnBadgeCountUpdateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeBadgeCountUpdateListener(listener: IBadgeManager.OnBadgeCountUpdateListener) {
        listeners.remove(listener)
    }

    override fun clearBadgeCountUpdateListener() {
        listeners.clear()
    }

    /**
     * For example, 1 order, 2 tasks, 3 notices and 2 sales give 8.
     */
    override fun getWorkBadgeCount(): Int = unhandledOrderCount + unReadTaskCount + getAllNoticeCount()

    /**
     * Counts the unread messages of the joined rooms and the rooms the user is invited to.
     */
    override fun loadMessageCount() {
        // A null anywhere in this chain leaves summaries null, and then both counts become 0.
        val summaries = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.summaries
        var unread = 0
        var invites = 0
        summaries?.forEach {
            // An invited room adds one invite whatever its notification count, and a joined room
            // adds its notificationCount: joined rooms with 4 and 1 plus one invite give unread 5
            // and invites 1.
            if (it.isInvited) invites++ else unread += it.notificationCount
        }
        unReadMessageCount = unread
        inviteRoomCount = invites
        notifyUpdate()
    }

    override fun setListenersToSession() {
        // Without a current session nothing changes, not even the counts.
        val current = ServiceFactory.getInstance().sessionManager.currentSession ?: return
        // An identity check: for the same session the listener is already attached and is not
        // added twice, while a new session first detaches the listener from the old one.
        if (session !== current) {
            session?.dataHandler?.removeListener(sessionListener)
            session = current
            current.dataHandler.addListener(sessionListener)
        }
        // Recounts at once, so the badges match the summaries before the next event arrives.
        loadMessageCount()
    }

    override fun resetBadgeCountListener() {
        session?.dataHandler?.removeListener(sessionListener)
        session = null
        unReadNoticeCount = 0
        unReadSalesCount = 0
        unhandledOrderCount = 0
        unReadTaskCount = 0
        unReadMessageCount = 0
        inviteRoomCount = 0
        notifyUpdate()
    }

    override fun getUnReadTaskCount(): Int = unReadTaskCount

    override fun setUnReadTaskCount(taskCount: Int) {
        unReadTaskCount = taskCount
        notifyUpdate()
    }

    private fun notifyUpdate() {
        // postValue works from any thread; several quick posts may reach observers as one
        // delivery.
        notificationChange.postValue(Unit)
        // Listeners always run on the UI thread, even when a count changed on another thread, such
        // as during sync events.
        UiThreadUtil.runOnUiThread(Runnable { listeners.forEach { it.onBadgeCountUpdate(this) } })
    }

    override fun init(context: Context?) {
    }
}
