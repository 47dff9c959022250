/*
 * Keeps conversation-list state for the UI and decides when to reload it from Matrix session
 * events, event-bus back-pagination results and a timer. The listener built by
 * createMXEventListener mostly raises the mRefreshOnChunkEnd flag, and the reload then happens
 * once per processed live-event chunk unless the model is paused or a tag update is still in
 * flight. Invitations are accepted or rejected through a REST API. After a successful accept, the
 * local store is polled every 100 ms until the room can be entered, and then its id is published.
 * Call createMXEventListener before addMXEventListener, because the add and remove calls pass
 * whatever listener is stored, which is null until one is created. Results reach the UI only
 * through the LiveData fields.
 */
package com.syvonix.finochat.conversation.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.rest.ConversationApi
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.contact.AcceptInvitation
import com.syvonix.finochat.model.contact.RejectInvitation
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.repository.eventbus.BackPaginateEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.EventStreamService
import com.syvonix.finochat.services.ServiceFactory
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.User
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log
import retrofit2.HttpException

open class BaseConversationsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val LOG_TAG = "ConversationsVM"
    }

    /**
     * Never given a value anywhere in this class.
     */
    var conversationsLiveData = MutableLiveData<List<BaseModel>>()

    /**
     * Carries user-visible error text: the offline notice, accept and reject failures, and tag
     * update errors. It is set through value, which LiveData allows only on the main thread.
     */
    var toastLiveData = MutableLiveData<String>()

    /**
     * Receives a room id once an accepted invitation's room can be entered in the local store.
     */
    var acceptedRoomIdLiveData = MutableLiveData<String>()

    /**
     * True when the bind-state endpoint reports state 0 and false for any other state; it is left
     * unchanged on error.
     */
    var bind = MutableLiveData<Boolean>()

    /**
     * Subscription to the event bus created in init and disposed in onCleared.
     */
    private var disposable: Disposable? = null

    /**
     * Holds the acceptance polls so that they stop if the view model is cleared before any room
     * becomes enterable.
     */
    private val acceptPolling = CompositeDisposable()

    private var mxEventListener: MXEventListener? = null

    /**
     * Raised by listener callbacks when something affecting the list happened, then consumed and
     * reset in onLiveEventsChunkProcessed, so a burst of events causes at most one reload per
     * chunk.
     */
    var mRefreshOnChunkEnd: Boolean = false
    /**
     * True while updateRoomTag waits on the server; it suppresses chunk-end reloads until the tag
     * event arrives or the request fails.
     */
    var mIsUpdatingRoomTag: Boolean = false

    /**
     * While true, chunk-end reloads are skipped but the pending flag is still cleared, so events
     * seen while paused do not cause a reload afterwards.
     */
    var paused: Boolean = false

    /**
     * Only builds the listener; addMXEventListener must be called to register it.
     */
    fun createMXEventListener() {
        mxEventListener = object : MXEventListener() {

            // Set only in onInitialSyncComplete, so a store-ready signal that comes before the
            // initial sync does not reload.
            private var mInitialSyncComplete: Boolean = false

            override fun onDirectMessageChatRoomsListUpdate() {
                mRefreshOnChunkEnd = true
            }

            // Reloads only when the decrypted event is the latest received event of its room
            // summary; older events are ignored. The non-null assertion throws if there is no
            // current session.
            override fun onEventDecrypted(event: Event?) {
                event ?: return
                val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                val summary = session.dataHandler.store.getSummary(event.roomId)
                val latestEvent = summary?.latestReceivedEvent
                if (latestEvent != null && TextUtils.equals(latestEvent.eventId, event.eventId)) {
                    loadConversations()
                }
            }

            private fun onForceRefresh() {
                if (mInitialSyncComplete) {
                    loadConversations()
                }
            }

            override fun onLiveEvent(event: Event?, roomState: RoomState?) {
                event ?: return
                val eventType = event.type
                if (eventType.isNullOrBlank()) {
                    return
                }
                // With no session or data handler this defaults to true, so the event is processed
                // rather than dropped.
                val isInitialSyncComplete =
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()
                        ?.dataHandler?.isInitialSyncComplete ?: true
                if (!isInitialSyncComplete) {
                    return
                }
                // A supported summary event or any of the listed types marks a refresh, while
                // events without a room id never do. The flag is OR-ed, so an earlier true in the
                // same chunk is kept.
                val isRoomRefreshEvent = run {
                    event.roomId ?: return@run false
                    return@run RoomSummary.isSupportedEvent(event) ||
                            "m.tag" == eventType ||
                            "m.room.redaction" == eventType ||
                            "m.room.ext.chatwith" == eventType ||
                            "m.receipt" == eventType ||
                            "m.room.avatar" == eventType ||
                            "m.room.third_party_invite" == eventType ||
                            "m.room.member" == eventType
                }
                mRefreshOnChunkEnd = mRefreshOnChunkEnd || isRoomRefreshEvent

                // From here on the code only sends read markers. Non-direct rooms continue only
                // when the isSwan feature is on and the room topic's custService type is
                // "dispatch". roomState is asserted non-null and throws if it is missing.
                val isDirectRoom = RoomSummaryUtils.isDirectRoom(
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler,
                    roomState!!.roomId
                )

                if (!isDirectRoom) {
                    if (!FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan) {
                        return
                    }
                    val roomId = roomState.roomId
                    val room = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                        ?.dataHandler?.getRoom(roomId)
                    val topicProperty = room?.roomTopicProperty
                    val type = topicProperty?.custService?.type

                    if (type != "dispatch") {
                        return
                    }
                }
                // Example: a member event with membership "join" sent by the current user sends a
                // read marker at that event, while "leave" passes this check but is dropped by the
                // inner join check.
                val isMembershipChanged = event.eventContent.membership == RoomMember.MEMBERSHIP_JOIN || event.eventContent.membership == RoomMember.MEMBERSHIP_LEAVE

                if ("m.room.member" == eventType && isMembershipChanged) {
                    val contentJson = event.contentAsJsonObject
                    // Member events with empty content are skipped.
                    if (contentJson != null && contentJson.entrySet().size != 0) {
                        val eventContent = event.eventContent
                        // only the current user's own join marks the room as read
                        if (eventContent != null && eventContent.membership == RoomMember.MEMBERSHIP_JOIN) {
                            if (ServiceFactory.getInstance().sessionManager.getCurrentSession()?.myUserId == event.sender) {
                                ServiceFactory.getInstance().sessionManager.getCurrentSession()
                                    ?.dataHandler?.dataRetriever?.roomsRestClient
                                    ?.sendReadMarker(roomState.roomId, event.eventId, event.eventId, SimpleApiCallback<Void>())
                            }
                        }
                    }
                }
            }

            override fun onReceiptEvent(roomId: String?, senderIds: MutableList<String>?) {
                // Marks a refresh only when the current user's id is among the receipt senders,
                // meaning the user's own read state changed.
                mRefreshOnChunkEnd = mRefreshOnChunkEnd || if (senderIds != null) {
                    val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.credentials.userId
                    senderIds.indexOf(userId) >= 0
                } else {
                    false
                }
            }

            // A tag event ends the update started by updateRoomTag and forces a reload at the end
            // of the chunk.
            override fun onRoomTagEvent(roomId: String?) {
                mIsUpdatingRoomTag = false
                mRefreshOnChunkEnd = true
            }

            override fun onJoinRoom(roomId: String?) {

            }

            // Clears notifications for the room that was left; the session assertion throws if no
            // session exists.
            override fun onLeaveRoom(roomId: String?) {
                val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                EventStreamService.cancelNotificationsForRoomId(session.myUserId, roomId)
            }

            override fun onNewRoom(roomId: String?) {
            }

            // The flag is reset after the check, so each chunk starts clean whether or not it
            // reloaded.
            override fun onLiveEventsChunkProcessed(fromToken: String?, toToken: String?) {
                if (!paused && mRefreshOnChunkEnd && !mIsUpdatingRoomTag) {
                    Log.d(LOG_TAG, "onLiveEventsChunkProcessed refresh summaries")
                    loadConversations()
                }
                mRefreshOnChunkEnd = false
            }

            override fun onStoreReady() {
                onForceRefresh()
            }

            @SuppressLint("CheckResult")
            override fun onInitialSyncComplete(toToken: String?) {
                mInitialSyncComplete = true
                loadConversations()
                val time = Single.timer(3000, TimeUnit.MILLISECONDS)
                asyncIO(time)
                    .subscribe({
                        loadConversations()
                    }, {
                        loadConversations()
                        Log.e(LOG_TAG, " " + it.localizedMessage)
                    })
            }

            override fun onPresenceUpdate(event: Event, user: User) {
                super.onPresenceUpdate(event, user)
                val isInitialSyncComplete =
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()
                        ?.dataHandler?.isInitialSyncComplete ?: true
                if (!isInitialSyncComplete) {
                    return
                }
                // The event content is parsed as user data, and a display name or avatar in it
                // requests a refresh. Example: an empty displayname with a non-empty avatar_url
                // refreshes, while both empty does not.
                val userPrevious = JsonUtils.toUser(event.content)
                if (userPrevious.displayname.isNullOrEmpty()) {
                    if (!userPrevious.avatar_url.isNullOrEmpty()) {
                        mRefreshOnChunkEnd = true
                    }
                } else {
                    mRefreshOnChunkEnd = true
                }
                val finoLicenseService =
                    FinoChatSDKCoreClient.getInstance().finoLicenseService()
                // With isSwan on and the retail app type, a user with a non-null ext_status_msg
                // triggers an immediate reload outside the chunk-end batching.
                if (finoLicenseService.feature.isSwan) {
                    val appOption =
                        ServiceFactory.getInstance().options
                    if (appOption.appType == AppType.RETAIL.value) {
                        user.ext_status_msg ?: return
                        loadConversations()
                    }
                }
            }
        }
    }

    /**
     * Registers on the current session's data handler; with no session nothing is registered.
     */
    fun addMXEventListener() {
        ServiceFactory.getInstance().sessionManager.getCurrentSession()
            ?.dataHandler?.addListener(
                mxEventListener
            )
    }

    /**
     * The content is the format argument of the string resource.
     */
    private fun getString(stringRes: Int, content: String?): String {
        return getApplication<Application>().getString(stringRes, content)
    }

    /**
     * Reloads after each successful back-pagination event posted on the bus, and always returns
     * true.
     */
    @SuppressLint("CheckResult")
    fun init(): Boolean {
        disposable = RxBus
            .asObservable()
            .filter {
                it is BackPaginateEvent
            }
            .cast(BackPaginateEvent::class.java)
            .subscribe({
                if (it.success) {
                    loadConversations()
                }
            }, {
                Log.e(LOG_TAG, " " + it.localizedMessage)
            })

        return true
    }

    /**
     * The base version only reports the offline state with a toast and loads nothing. Every
     * refresh path in this class calls this open method.
     */
    open fun loadConversations() {
        if (!ServiceFactory.getInstance().networkManager.isNetworkConnected()) {
            toastLiveData.value = ServiceFactory.getInstance()
                .sessionManager
                .applicationContext
                .getString(R.string.network_error_tip)
        }
    }

    @SuppressLint("CheckResult")
    fun onAcceptInvitation(roomId: String?, inviterId: String?, isDirect: Boolean?) {
        // The room display name is computed before the request and sent as the alias. roomId and
        // the session are asserted non-null and throw if missing.
        val currentSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val room = currentSession.dataHandler.getRoom(roomId)
        val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
        val accessToken =
            ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.credentials.accessToken
        val roomAlias = RoomUtils.getRoomDisplayName(getApplication(), currentSession, room)
        val invitation = AcceptInvitation(userId, inviterId, accessToken, roomId!!, roomAlias, isDirect)
        asyncIO(RetrofitUtil.retrofit().create(ConversationApi::class.java).acceptFriend(invitation))
            .subscribe({
                onAccepted(room)
            }, {
                toastLiveData.value = getString(R.string.accept_invitation_failed, it.localizedMessage)
                Log.e(LOG_TAG, "onAcceptInvitation : " + it.localizedMessage)
            })
    }

    private fun onAccepted(room: Room?) {
        room ?: return
        room.sendReadReceipt()
        // Declared before it is assigned, so the callbacks can dispose their own interval after
        // the first enterable tick. Example: if the room reaches the store at 350 ms, the 400 ms
        // tick passes the filter and stops the poll.
        var subscription: Disposable? = null
        // poll until the joined room can be entered
        subscription = asyncIO(
            Observable.interval(100, TimeUnit.MILLISECONDS)
                .filter {
                    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                    val store = session?.dataHandler?.store
                    val roomInStore = store?.getRoom(room.roomId)
                    roomInStore.canEnter()
                })
            .subscribe({
                subscription?.dispose()
                acceptedRoomIdLiveData.value = room.roomId
            }, {
                subscription?.dispose()
                Log.e(LOG_TAG, it.localizedMessage)
            })
        // Also added to acceptPolling, so onCleared stops a poll whose room never becomes
        // enterable.
        subscription?.let { acceptPolling.add(it) }

        room.dataHandler?.store?.getSummary(room.roomId)

        // Runs right after the poll starts, without waiting for it.
        processDirectMessageRoom(room)
    }

    /**
     * Marks the room as a direct chat only if it was a direct invitation with exactly two members
     * and is not already listed; the member who is not the current user becomes the peer.
     */
    private fun processDirectMessageRoom(room: Room) {
        if (!room.isDirectChatInvitation) {
            return
        }
        val mMyUserId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
        val members = room.getMembers() ?: return
        if (members.size != 2) {
            return
        }
        val isAlreadyAdded = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
            .dataHandler.directChatRoomIdsList.indexOf(room.roomId) >= 0
        if (isAlreadyAdded) {
            Log.d(LOG_TAG, "## processDirectMessageRoom(): attempt to add an already direct message room")
            return
        }
        for (m in members) {
            if (m.userId != mMyUserId) {
                setToggleDirectMessageRoom(room.roomId, m.userId)
                break
            }
        }
    }

    /**
     * An empty room id is ignored, and the toggle result is discarded through SimpleApiCallback.
     */
    private fun setToggleDirectMessageRoom(roomId: String, userId: String) {
        if (TextUtils.isEmpty(roomId)) {
            return
        }
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        session.toggleDirectChatRoom(roomId, userId, SimpleApiCallback())
    }

    @SuppressLint("CheckResult")
    fun onRejectInvitation(roomId: String?, inviterId: String?, isDirect: Boolean?) {

        val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
        val accessToken =
            ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.credentials.accessToken
        // A null isDirect is sent as false here, while accept passes null through.
        val invitation = RejectInvitation(userId, inviterId, roomId!!, accessToken, isDirect ?: false)

        asyncIO(RetrofitUtil.retrofit().create(ConversationApi::class.java).rejectFriend(invitation))
            .subscribe({
            }, {
                // HTTP 429, too many requests, gets a fixed reason text instead of the exception
                // message.
                val errorMsg = if (it is HttpException && it.code() == 429) {
                    getString(R.string.reject_invitation_failed, "请求过于频繁")
                } else {
                    getString(R.string.reject_invitation_failed, it.message)
                }
                toastLiveData.value = errorMsg
                Log.e(LOG_TAG, "rejectFriend :" + it.message)
            })
    }

    fun removeMXEventListener() {
        ServiceFactory.getInstance().sessionManager.getCurrentSession()
            ?.dataHandler?.removeListener(mxEventListener)
    }

    /**
     * Sets the in-flight flag and registers the listener so that the tag event can clear the flag;
     * it returns silently if the room is unknown.
     */
    fun updateRoomTag(session: MXSession, roomId: String, newTag: String?) {
        val room: Room = session.dataHandler.getRoom(roomId) ?: return
        mIsUpdatingRoomTag = true
        addMXEventListener()
        RoomUtils.updateRoomTag(session, room, newTag, object : ApiCallback<Void> {
            override fun onNetworkError(e: Exception) {
                onReplaceFails(e.localizedMessage)
            }

            override fun onMatrixError(e: MatrixError) {
                onReplaceFails(e.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception) {
                onReplaceFails(e.localizedMessage)
            }

            // Any failure clears the flag so chunk-end reloads resume; blank messages are not
            // shown.
            private fun onReplaceFails(errorMessage: String?) {
                mIsUpdatingRoomTag = false
                if (!errorMessage.isNullOrBlank()) {
                    toastLiveData.value = errorMessage
                }
            }

            // Nothing happens on success, because onRoomTagEvent clears the flag when the tag
            // event arrives.
            override fun onSuccess(info: Void?) {
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        // The event-bus subscription and any accepted-room polling are disposed here; the Matrix
        // listener is removed through removeMXEventListener.
        disposable?.dispose()
        // A disposed CompositeDisposable also disposes anything added to it later, so a late
        // accept poll cannot outlive the view model.
        acceptPolling.dispose()
    }

    fun getQQBindState() {
        val qqStateJsonStr = ServiceFactory.getInstance().sessionManager.applicationContext
            .getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            .getString("pref_qq_state", "")
        // If the stored JSON parses to null, the method returns without a request.
        val qqState = Gson().fromJson(qqStateJsonStr, QQState::class.java) ?: return
        RetrofitUtil.apiService().getQQBindState(qqState.qq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Errors are ignored, so bind keeps its last value.
                val state = it.state
                bind.value = state == 0
            }, {

            })
    }

}
