/*
 * Keeps the host's custom conversation summaries and a show-at-top flag, and sends room work to
 * the current session, which is looked up again on every use. Replacing or clearing the custom
 * summaries makes the badge manager recount messages. Creating a room chains three steps: create
 * the room, set its history visibility, then invite the members; the caller gets the new room id
 * only after the invite succeeds. A push payload is parsed for a room id, which is handed to the
 * chat UI to open once the session is ready.
 */
package com.syvonix.finchat

import android.content.Context
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.repository.matrix.RoomSummaries
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IChatRoomManager
import com.syvonix.finochat.sdk.IChatRoomManager.CustomSummary
import com.syvonix.finochat.sdk.IChatRoomManager.CustomSummaryListener
import com.syvonix.finochat.sdk.RoomEventHandler
import com.syvonix.finochat.services.ServiceFactory
import com.google.gson.JsonObject
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.Message

class ChatRoomManagerImpl : IChatRoomManager {

    /**
     * getCustomSummaries returns this same list, so a caller's edits change it directly and
     * trigger no badge recount.
     */
    private val customConversations = mutableListOf<CustomSummary>()

    private var customSummaryListener: CustomSummaryListener? = null

    private var showCustomConversationsAtTop = false

    var eventHandler: RoomEventHandler? = null

    override fun init(context: Context?) {
    }

    override fun setCustomSummaryListener(listener: CustomSummaryListener?) {
        customSummaryListener = listener
    }

    override fun getCustomSummaries(): MutableList<CustomSummary> {
        return customConversations
    }

    override fun setCustomSummaries(summaries: MutableList<CustomSummary>?, showAtTop: Boolean) {
        // Clearing already triggers a recount, so one set causes two recounts: one on the emptied
        // list and one after the flag is stored.
        clearCustomSummaries()
        // A null list leaves the summaries empty, so passing null here works as a clear plus a
        // flag update.
        if (summaries != null) {
            customConversations.addAll(summaries)
        }
        showCustomConversationsAtTop = showAtTop
        FinoChatClient.getInstance().badgeManager.loadMessageCount()
    }

    override fun clearCustomSummaries() {
        customConversations.clear()
        FinoChatClient.getInstance().badgeManager.loadMessageCount()
    }

    override fun getRoomSummary(): RoomSummaries {
        // Throws NullPointerException when no session is active.
        return RoomSummaryUtils.loadRoomSummaries(currentSession!!)
    }

    override fun getCustomSummaryListener(): CustomSummaryListener? {
        return customSummaryListener
    }

    fun getShowCustomConversationsAtTop(): Boolean {
        return showCustomConversationsAtTop
    }

    fun setShowCustomConversationsAtTop(showAtTop: Boolean) {
        showCustomConversationsAtTop = showAtTop
    }

    override fun isShowCustomConversationsAtTop(): Boolean {
        return showCustomConversationsAtTop
    }

    override fun getRoom(roomId: String?): Room? {
        // Yields null when there is no session or no such room.
        return currentSession?.dataHandler?.getRoom(roomId, false)
    }

    override fun createRoom(name: String, members: List<String>, callback: ApiCallback<String>) {
        // Errors from creating the room go to the caller unchanged.
        currentSession!!.createRoom(name, null, object : ApiCallback<String> {
            override fun onSuccess(roomId: String) {
                val room = currentSession!!.dataHandler.getRoom(roomId)
                // If the new room cannot be found locally, the caller's callback is never called.
                if (room != null) {
                    // The null callback means the outcome of this call is never reported, and the
                    // invite starts without waiting for it.
                    room.updateHistoryVisibility(RoomState.HISTORY_VISIBILITY_JOINED, null)
                    room.invite(members, object : ApiCallback<Void> {
                        override fun onMatrixError(e: MatrixError?) {
                            callback.onMatrixError(e)
                        }

                        override fun onNetworkError(e: Exception?) {
                            callback.onNetworkError(e)
                        }

                        override fun onUnexpectedError(e: Exception?) {
                            callback.onUnexpectedError(e)
                        }

                        // The room id is reported only after the invite succeeds; if the invite
                        // fails, the caller gets an error even though the room exists.
                        override fun onSuccess(result: Void?) {
                            callback.onSuccess(roomId)
                        }

                    })
                    // Sent right after the invite starts, without waiting for its result.
                    room.sendReadReceipt()
                }
            }

            override fun onMatrixError(e: MatrixError?) {
                callback.onMatrixError(e)
            }

            override fun onNetworkError(e: Exception?) {
                callback.onNetworkError(e)
            }

            override fun onUnexpectedError(e: Exception?) {
                callback.onUnexpectedError(e)
            }
        })
    }

    override fun sendMessage(room: Room, message: Message) {
        // Each send builds a new service, so no sending state carries over between calls.
        val messageSendService = getMessageSendService(room)
        messageSendService.send(message)
    }

    override fun getMessageSendService(room: Room): MessageSendService {
        // The listener overrides nothing.
        return MessageSendService(currentSession!!, room, object : MessageSendService.MessageSendingListener {})
    }

    override fun onPushNotification(notificationContent: String) {
        // The payload must be a JSON object with a string roomId; bad JSON or a missing key throws
        // here.
        val content = gson.fromJson(notificationContent, JsonObject::class.java)
        val roomId = content.get("roomId").asString
        ServiceFactory.getInstance().getChatUIManager().startRoomChatOnSessionInit(ServiceFactory.getInstance().getSessionManager().getApplicationContext(), roomId)
    }

    override fun setRoomEventHandler( eventHandler: RoomEventHandler?) {
        this.eventHandler = eventHandler
    }

    override fun getRoomEventHandler(): RoomEventHandler? {
        return eventHandler
    }


    override fun getCurrentSession(): MXSession? {
        // Not cached, so every currentSession reference in this class asks the session manager
        // again.
        return ServiceFactory.getInstance().sessionManager.getCurrentSession()
    }

}
