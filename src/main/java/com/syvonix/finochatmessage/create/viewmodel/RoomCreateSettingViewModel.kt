/*
 * Creates a group chat from a member list passed in an Intent, or turns an existing room into a
 * new group, then invites the members and applies the group's settings. init must run first and
 * return true: it reads the extras, picks the session and optionally loads a source room.
 * createRoom then either reuses a known direct room, creates a fresh room, converts a direct chat,
 * or creates a public room and invites through a REST call. Outcomes reach the UI only through the
 * MutableLiveData fields. updateRoomProperty and updateRoomTopic act on createdRoom, so they do
 * nothing until a creation callback has set it.
 */
package com.syvonix.finochatmessage.create.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.room.GroupProperty
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.create.bean.CreationContent
import com.syvonix.finochatmessage.model.groupInvitation.GroupInvitationReq
import com.syvonix.finochatmessage.rest.chatApi
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.Message

/**
 * The lint check on unused results is suppressed because the Disposables returned by subscribe in
 * privateToGroupCallback, roomToRoomInvite and loadEncryptFlag are not kept.
 */
@SuppressLint("CheckResult")
class RoomCreateSettingViewModel(context: Application) : AndroidViewModel(context) {

    companion object {
        private const val TAG = "RoomCreateViewModel"

        /**
         * These are the Intent extra keys that init reads; ROOM_TO_ROOM_MODE is the only value
         * ever written into mMode.
         */
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_ROOM_ID = "roomId"
        const val EXTRA_MEMBERS = "members"
        const val ROOM_TO_ROOM_MODE = "ROOM_TO_ROOM_MODE"
    }

    /**
     * This is set by the creation callbacks from the session's data handler and stays null until a
     * creation succeeds.
     */
    var createdRoom: Room? = null
    /**
     * init sets this only when a non-empty roomId extra is present; otherwise it stays null.
     */
    var mMode: String? = null
    /**
     * This is the source room being converted; while it is null, createRoom makes a brand-new
     * room.
     */
    private var room: Room? = null
    /**
     * Both are assigned in init, but session is assigned only when the session lookup succeeds, so
     * createRoom throws UninitializedPropertyAccessException if init returned false.
     */
    lateinit var session: MXSession
    lateinit var userId: String
    /**
     * members may still contain the user's own id; every invite path removes that id from a copy
     * before inviting.
     */
    var members = MutableLiveData<ArrayList<String>>()
    /**
     * createSucceed becomes true only after the invite step succeeds and false on any creation or
     * invite failure; createRoom sets isLoading to true and the same handlers clear it.
     */
    var createSucceed = MutableLiveData<Boolean>()
    var updateTopicSucceed = MutableLiveData<Boolean>()
    var isLoading = MutableLiveData<Boolean>()
    /**
     * This receives the roomId of an existing friend's room when exactly one other member was
     * chosen.
     */
    var reuseDirectRoom = MutableLiveData<String>()
    val encryptFlag = MutableLiveData<Boolean>()
    /**
     * Gson serialises this object to JSON, which is sent as the room creation content on every
     * creation path.
     */
    var creationContent = CreationContent(1, false)

    /**
     * This returns true when the app config's chat.securityChat flag is false.
     */
    public fun isSecurityChatDisable(): Boolean{
        return !ServiceFactory.getInstance().options.appConfig.chat.securityChat
    }

    /**
     * Every invite path reports through this callback. All three failure kinds go to onError,
     * which posts false to createSucceed and stops loading.
     */
    internal fun roomAddingCallback(): ApiCallback<Void> {
        return object : ApiCallback<Void> {
            override fun onMatrixError(e: MatrixError) {
                onError(e.localizedMessage)
            }

            override fun onNetworkError(e: Exception) {
                onError(e.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception) {
                onError(e.localizedMessage)
            }

            override fun onSuccess(info: Void?) {
                Log.d(TAG, "roomAddingCallback - onSuccess")
                createSucceed.value = true
                isLoading.value = false
            }

            fun onError(error: String?) {
                Log.d(TAG, "roomAddingCallback - onError: $error")
                createSucceed.value = false
                isLoading.value = false
                Log.e(TAG, "roomAddingCallback onError: $error")
            }
        }
    }

    /**
     * This callback runs after a new room or public room is created. isGroup2Group chooses between
     * the REST group invitation (true, used when converting a non-direct room) and a plain room
     * invite (false).
     */
    private fun roomCreatingCallback(activity: BaseActivity,
                                     isGroup2Group: Boolean = false): SimpleApiCallback<String> {
        return object : SimpleApiCallback<String>(activity) {
            override fun onMatrixError(e: MatrixError?) {
                onRoomCreateError(e?.error)
            }

            override fun onNetworkError(e: Exception?) {
                onRoomCreateError(e?.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception?) {
                onRoomCreateError(e?.localizedMessage)
            }

            override fun onSuccess(roomId: String) {
                // A failed local lookup is reported as a creation failure instead of letting the
                // invite step run on a null room.
                createdRoom = session.dataHandler.getRoom(roomId, false)

                if (null == createdRoom) {
                    Log.d(TAG, "roomCreatingCallback", "onSuccess.RoomID: $roomId, createdRoom == null")
                    onRoomCreateError("Created room is null.")
                    return
                }

                // The list is copied so that removing the user's own id never changes the
                // LiveData's list; for example, [me, a, b] becomes the invitees [a, b].
                val members = ArrayList<String>()
                members.addAll(this@RoomCreateSettingViewModel.members.value ?: emptyList())
                members.remove(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)

                if (isGroup2Group) {
                    Log.d(TAG, "roomCreatingCallback - GroupToGroup, RoomID: $roomId, inviteeCount:${members.size}")
                    roomToRoomInvite(activity, roomId, members, roomAddingCallback())
                } else {
                    Log.d(TAG, "roomCreatingCallback - PrivateToGroup, RoomID: $roomId, inviteeCount:${members.size}")
                    createdRoom?.invite(members, roomAddingCallback())
                    createdRoom?.sendReadReceipt()
                }

                // The statistics event is recorded as soon as the invite is sent, whatever its
                // outcome.
                StatisticsManager.onEvent("done", "msg_shortcuts_groupchat")
            }
        }
    }

    /**
     * id is the other party of the direct chat being converted; it is added to the invitees so
     * that person also joins the new group.
     */
    private fun privateToGroupCallback(activity: BaseActivity, id: String): SimpleApiCallback<String> {
        return object : SimpleApiCallback<String>(activity) {
            override fun onMatrixError(e: MatrixError?) {
                onRoomCreateError(e?.error)
            }

            override fun onNetworkError(e: Exception?) {
                onRoomCreateError(e?.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception?) {
                onRoomCreateError(e?.localizedMessage)
            }

            override fun onSuccess(roomId: String) {

                // The work is moved to the main thread and tied to the activity lifecycle before
                // it touches the LiveData and the room.
                Observable.just(roomId)
                    .compose(activity.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // members was set to a non-empty list by init, and updateMember never
                        // replaces it with an empty one. The HashSet drops duplicates, so members
                        // [a, b] with id b invites {a, b} once. The user's own id is removed: the
                        // creator is already in the new room.
                        val ids = HashSet<String>(members?.value!!)
                        ids.add(id)
                        ids.remove(session.myUserId)

                        createdRoom = session.dataHandler.getRoom(roomId, false)

                        if (createdRoom == null) {
                            onRoomCreateError("created room is null")
                            return@subscribe
                        }

                        createdRoom?.invite(ids.toList(), roomAddingCallback())
                        createdRoom?.sendReadReceipt()
                    })
            }
        }
    }

    /**
     * The invitation request runs on the IO thread and the result is handled on the main thread.
     * Only HTTP 200 counts as success. Any other status goes to onUnexpectedError with the
     * response text, and a thrown error goes to onNetworkError.
     */
    private fun roomToRoomInvite(activity: BaseActivity, roomId: String, userList: ArrayList<String>, callback: ApiCallback<Void>) {
        chatApi.sendGroupsInvitation(roomId, GroupInvitationReq(userList))
            .subscribeOn(Schedulers.io())
            .compose(activity.bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                when (response.code()) {
                    200 -> {
                        callback.onSuccess(null)
                        Log.i(TAG, "roomToRoomInvite() -  success.")
                    }
                    // 400 and 500 are treated like every other non-200 code; only the log message
                    // differs.
                    400, 500 -> {
                        callback.onUnexpectedError(Exception(response.toString()))
                        Log.e(TAG, "roomToRoomInvite() - failed. Msg: $response")
                    }
                    else -> {
                        callback.onUnexpectedError(Exception(response.toString()))
                        Log.e(TAG, "roomToRoomInvite(): " + "Error: "
                            + (response?.errorBody() ?: "None") + "; "
                            + "Success: " + (response?.body() ?: "None") + '.')
                    }
                }
            }, { e ->
                callback.onNetworkError(Exception(e))
                Log.e(TAG, "roomToRoomInvite()", e)
            }, {
                // The completion handler runs only when no error was emitted, so a read receipt is
                // sent after a response arrives, even a non-200 one.
                createdRoom?.sendReadReceipt()
            })
    }

    /**
     * Nothing happens while createdRoom is null. Success posts true to updateTopicSucceed, while a
     * failure is only logged, so observers never receive false from here.
     */
    internal fun updateRoomTopic(topic: String?) {
        createdRoom?.updateTopic(topic, object : ApiCallback<Void> {
            override fun onMatrixError(e: MatrixError?) {
                onError(e?.localizedMessage)
            }

            override fun onNetworkError(e: Exception?) {
                onError(e?.localizedMessage)
            }

            override fun onUnexpectedError(e: Exception?) {
                onError(e?.localizedMessage)
            }

            override fun onSuccess(info: Void?) {
                updateTopicSucceed.value = true
            }

            fun onError(error: String?) {
                Log.e(TAG, "Update room topic failed : $error")
            }
        })
    }

    /**
     * When checkDirectRoom is false, a chat with a single other member is first redirected to that
     * friend's existing room. Otherwise one of three creation paths is chosen, based on room and
     * its direct flag.
     */
    fun createRoom(activity: BaseActivity, roomName: String?, checkDirectRoom: Boolean) {
        isLoading.value = true

        if (!checkDirectRoom) {
            val members = ArrayList<String>()
            members.addAll(this.members.value ?: emptyList())
            members.remove(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
            // For example, members [me, a] leaves [a]; if the friend table has a record for a, its
            // roomId is posted to reuseDirectRoom and no room is created.
            if (members.size == 1) {
                val friend = DbService.daoSession.friendDao.load(members[0])
                if (friend != null) {
                    reuseDirectRoom.value = friend.roomId
                    return
                }
            }
        }

        val gson = GsonBuilder().create()

        // room is null when init saw no roomId extra, or when the room lookup for that id returned
        // null.
        if (room == null) { // create new room
            val creationContentJson = JsonParser().parse(gson.toJson(creationContent))
            session.createRoom(roomName, creationContentJson,
                roomCreatingCallback(activity))
        } else { // convert private room
            if (room?.state == null) {
                onRoomCreateError("room state is null.")
                return
            }
            // A direct room becomes a new room that invites the chat partner found from the room
            // state.
            if (room?.state!!.is_direct) {
                val userId = RoomUtils.getDirectChatUserId(room!!.state, session.myUserId)
                val creationContentJson = JsonParser().parse(gson.toJson(creationContent))
                session.createRoom(roomName, creationContentJson,
                    privateToGroupCallback(activity, userId))
            } else {
                // A non-direct source room becomes a public room, and the members are invited
                // through roomToRoomInvite.
                val creationContentJson = JsonParser().parse(gson.toJson(creationContent))
                session.createPublicRoom(roomName, creationContentJson,
                    roomCreatingCallback(activity, isGroup2Group = true))
            }
        }
    }

    /**
     * init returns false, leaving the ViewModel unusable, when there are no extras, when userId is
     * blank, when members is missing or empty, or when no session exists for userId. For example,
     * an Intent with a userId and members [a] but no roomId returns true with room still null.
     */
    fun init(intent: Intent?): Boolean {
        val extras = intent?.extras ?: return false
        userId = extras.getString(EXTRA_USER_ID) ?: ""
        if (userId.isBlank()) return false
        val members = extras.getStringArrayList(EXTRA_MEMBERS)
        if (members == null || members.isEmpty()) return false
        this.members.value = members

        val session = ServiceFactory.getInstance().sessionManager.getSession(userId)

        if (session != null) {
            this@RoomCreateSettingViewModel.session = session
            val roomId = extras.getString(EXTRA_ROOM_ID)
            // The mode is set even if the getRoom lookup below returns null; in that case
            // createRoom takes the new-room path.
            if (roomId?.isNotEmpty() == true) {
                this.mMode = ROOM_TO_ROOM_MODE
                this.room = session.dataHandler.getRoom(roomId)
            }
            return true
        }
        return false
    }

    /**
     * Every creation path sends its failures here, so the UI sees false on createSucceed and
     * loading stops.
     */
    fun onRoomCreateError(error: String?) {
        createSucceed.value = false
        isLoading.value = false
        Log.e(TAG, "onRoomCreateError $error")
    }

    /**
     * The picker result is read from the literal key EXTRA_RESULT_LIST, not from a companion
     * constant; a null or empty result leaves the current list as it is.
     */
    fun updateMember(intent: Intent?) {
        val members = intent?.getStringArrayListExtra("EXTRA_RESULT_LIST")
        if (null == members || members.isEmpty()) return
        this.members.value = members
    }

    /**
     * This does nothing until createdRoom is set. A secret room first gets a notice. Then history
     * visibility and power levels are updated, in an order that depends on historyVisibleToAll,
     * and the topic is updated last. The encryption request is sent separately and does not wait
     * for those steps.
     */
    fun updateRoomProperty(onlyOwnerCanInvite: Boolean, forbidAllTalk: Boolean,
                           historyVisibleToAll: Boolean, enableEncryption: Boolean) {
        createdRoom?.let { room ->
            val state = room.state
            if (state.is_secret) {
                // The notice is built from fixed fragments. When both favorite and forward are
                // disabled, it is base + clause + favorite + "、" + forward. When only forward is
                // disabled, it is base + clause + forward. An enabled snapshot flag appends one
                // more fragment.
                val builder = StringBuilder(SecurityWallReplace.replace("此群为保密群"))
                if (!state.enable_favorite || !state.enable_forward) {
                    builder.append(",文件将无法被其他成员")
                }
                if (!state.enable_favorite) {
                    builder.append("收藏")
                }
                if (!state.enable_favorite && !state.enable_forward) {
                    builder.append("、")
                }
                if (!state.enable_forward) {
                    builder.append("转发")
                }
                if (state.enable_snapshot) {
                    builder.append(",截屏事件将会通知管理员")
                }
                val msg = Message().apply {
                    msgtype = Message.MSGTYPE_NOTICE
                    body = builder.toString()
                }
                // The text is sent as a notice-type message through MessageSendService.
                MessageSendService(session, room).send(msg)
            }
            // f writes the same 100-or-0 invite and talk values into the topic through
            // GroupProperty. Both branches call it last, whether the previous step succeeded or
            // failed.
            val f = {
                val property = GroupProperty(
                    1, if (onlyOwnerCanInvite) 100 else 0, if (forbidAllTalk) 100 else 0,
                    false, false, true)
                updateRoomTopic(RoomUtils.updateGroupPropertyInTopic(room, property))
            }
            if (historyVisibleToAll) { // 允许新成员查看历史消息
                // The power levels are changed in place and written back to the state before
                // updateUserPowerLevels sends them.
                val powerLevels = room.state.powerLevels
                powerLevels.invite = if (onlyOwnerCanInvite) 100 else 0
                powerLevels.events_default = if (forbidAllTalk) 100 else 0
                room.state.powerLevels = powerLevels
                room.updateUserPowerLevels(null, 0, object : SimpleApiCallback<Void>() {
                    override fun onSuccess(info: Void?) {
                        updateRoom()
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        onError(e?.localizedMessage)
                    }

                    override fun onNetworkError(e: Exception?) {
                        onError(e?.localizedMessage)
                    }

                    override fun onUnexpectedError(e: Exception?) {
                        onError(e?.localizedMessage)
                    }

                    fun onError(error: String?) {
                        Log.e(TAG, error ?: "")
                        // A failure is only logged, and the flow still moves on to history
                        // visibility and the topic.
                        updateRoom()
                    }

                    fun updateRoom() {
                        // Visibility "shared" is sent without a callback, so its result is never
                        // seen.
                        updateHistoryVisibility()
                        f()
                    }

                    fun updateHistoryVisibility() {
                        room.updateHistoryVisibility("shared", null)
                    }
                })
            } else {
                // In this branch, visibility "joined" is set first, and power levels are then sent
                // without a callback. A failure still goes on to the power levels and the topic.
                room.updateHistoryVisibility("joined", object : SimpleApiCallback<Void>() {
                    override fun onSuccess(info: Void?) {
                        Log.i(TAG, "history visibility:${room.state.historyVisibility}")
                        updateRoom()
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        onError(e?.localizedMessage)
                    }

                    override fun onNetworkError(e: Exception?) {
                        onError(e?.localizedMessage)
                    }

                    override fun onUnexpectedError(e: Exception?) {
                        onError(e?.localizedMessage)
                    }

                    fun onError(error: String?) {
                        Log.e(TAG, error ?: "")
                        updateRoom()
                    }

                    fun updateRoom() {
                        val powerLevels = room.state.powerLevels
                        powerLevels.invite = if (onlyOwnerCanInvite) 100 else 0
                        powerLevels.events_default = if (forbidAllTalk) 100 else 0
                        room.state.powerLevels = powerLevels
                        room.updateUserPowerLevels(null, 0, null)
                        f()
                    }
                })
            }

            if (enableEncryption) {
                // This requests Megolm encryption. Every outcome goes to onDone, so no LiveData
                // reflects the result.
                room.enableEncryptionWithAlgorithm("m.megolm.v1.aes-sha2", object : ApiCallback<Void> {
                    override fun onSuccess(info: Void?) {
                        onDone()
                    }

                    override fun onNetworkError(e: Exception) {
                        onDone()
                    }

                    override fun onMatrixError(e: MatrixError) {
                        onDone()
                    }

                    override fun onUnexpectedError(e: Exception) {
                        onDone()
                    }

                    fun onDone() {
                    }
                })
            }
        }
    }

    /**
     * The org profile is fetched through asyncIO and its encryptFlag is posted; any error posts
     * false, so observers always receive a value.
     */
    fun loadEncryptFlag() {
        val userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        val orgId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        asyncIO(apiService.getOrgProfile(userId, orgId))
            .subscribe({ profile ->
                encryptFlag.value = profile.encryptFlag
            }, { error ->
                Log.e(TAG, "isInE2eWhiteList : ${error.localizedMessage}")
                encryptFlag.value = false
            })
    }
}
