/*
 * Mirrors the server's contact lists into the local database and a process-wide map from toFcid to
 * roomId. Membership changes in qualifying rooms and the end of initial sync push into a debounced
 * subject, which calls refreshContact, which subscribes to fetchContact. The fetch runs on an io
 * thread, replaces the cache and the friend, external-user and group-dynamic tables, and can post
 * a ContactsUIEvent.
 */
package com.syvonix.finochat.repository.contacts

import android.annotation.SuppressLint
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.db.GroupBusiness
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember

@SuppressLint("CheckResult")
object ContactManager {

    private const val LOG_TAG = "ContactManager"

    /**
     * postRefreshContact only emits true, and the subscriber passes that value to refreshContact
     * as sendUIEvent, so refreshes that go through this subject post a ContactsUIEvent.
     */
    private val refreshContactSubject = io.reactivex.subjects.PublishSubject.create<Boolean>()

    /**
     * Debounce collapses a burst of triggers into one fetch: ten member events 100 ms apart
     * produce a single refresh, 500 ms after the last one.
     */
    init {
        refreshContactSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(
                        { refreshContact(it) },
                        { Log.e(LOG_TAG, "refreshContactSubject", it) })
    }

    /**
     * 获取用户通讯录
     * @param sendUIEvent 获取成功后是否发送UIEvent
     */
    fun fetchContact(sendUIEvent: Boolean = false): Observable<GroupBusiness> {
        val userId = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        return if (!userId.isNullOrBlank()) {
            // The non-null assertion cannot fail here, because the branch only runs when userId is
            // neither null nor blank.
            RetrofitUtil.apiService().getContactsAggregation(userId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnNext { response ->
                        ContactsCache.clear()
                        response.RCSContacts.forEach {
                            // ContactsCache.put drops entries whose toFcid or roomId is null.
                            ContactsCache.put(it.toFcid, it.roomId)
                        }
                        DbService.daoSession.friendDao.apply {
                            // Each table is wiped and then refilled, so it holds exactly the rows
                            // from this response.
                            deleteAll()
                            insertOrReplaceInTx(response.RCSContacts)
                        }
                        val externalUsers = response.ExternalContacts
                        // A null or empty external list leaves the previous external-user rows
                        // untouched rather than wiping them.
                        if (externalUsers?.isNotEmpty() == true) {
                            DbService.daoSession.externalUserDao.apply {
                                deleteAll()
                                insertOrReplaceInTx(response.ExternalContacts)
                            }
                        }
                        DbService.daoSession.groupDynamicDao.apply {
                            deleteAll()
                            insertOrReplaceInTx(response.CustomContacts)
                        }
                        if (sendUIEvent) {
                            RxBus.post(ContactsUIEvent())
                        }
                    }
        } else {
            // With no session or a blank user id, the returned Observable fails as soon as it is
            // subscribed; refreshContact only logs that error.
            Observable.create { emitter ->
                emitter.onError(Throwable("ContactManager.fetchContact(sendUIEvent: Boolean), userId must not be null."))
            }
        }
    }

    @JvmOverloads
    fun refreshContact(sendUIEvent: Boolean = false) {
        fetchContact(sendUIEvent)
                .subscribe(
                        { Log.d(LOG_TAG, "fetch contact success") },
                        { Log.e(LOG_TAG, "fetch contact failed", it) })
    }

    private fun postRefreshContact() {
        refreshContactSubject.onNext(true)
    }

    fun onLiveEvent(event: Event, roomState: RoomState) {
        // This throws if there is no current session.
        val dataHandler = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler

        // wait end of initial sync is done, or you are not interested about these notifications
        if (!dataHandler.isInitialSyncComplete) {
            return
        }

        val isDHCRoom = RoomSummaryUtils.isDirectRoom(ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler, roomState.roomId)
        // The event is only handled for direct rooms, or when the Swan feature is on and the room
        // topic's custService type is "dispatch".
        if (!isDHCRoom && (!FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan || ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(roomState.roomId).roomTopicProperty.custService?.type != "dispatch")) {
            return
        }

        val isJoinOrLeave = event.eventContent.membership == RoomMember.MEMBERSHIP_JOIN || event.eventContent.membership == RoomMember.MEMBERSHIP_LEAVE

        // Only room-member state events with a join or leave membership trigger a refresh; other
        // membership values, such as invite, are ignored.
        if (Event.EVENT_TYPE_STATE_ROOM_MEMBER == event.type && isJoinOrLeave) {
            ContactManager.postRefreshContact()
        }
    }

    fun onInitialSyncComplete() {
        ContactManager.postRefreshContact()
    }
}
