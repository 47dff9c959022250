/*
 * Forwards one payload (raw message JSON, text, a link card, a stored event or a batch of event
 * contents) to every room in a list of room summaries, then follows with the optional leavedMsg
 * text in each room. send() picks the path by payload type. When the license enables netdisk,
 * media messages take a two-step Rx chain: build a ForwardMultiReq carrying the file's security
 * wall and public flag, post it through NetdiskService.forwardMultiple, then rewrite the event's
 * url from the reply and send it. Every other message goes straight to sendEvent and
 * MessageSendService. Session-derived fields are resolved lazily and need a current session at
 * first use.
 */
package com.syvonix.finochat.netdisk.text

import android.app.Activity
import android.widget.Toast

import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardBatch
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardEventId
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.model.space.ForwardMultiReq
import com.syvonix.finochat.model.space.PublicFile
import com.syvonix.finochat.model.space.SecurityWallBody
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.matrix.addFlag
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.services.ServiceFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.MXDataHandler
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log

/**
 * Holds one forward job; activity may be null, in which case every toast is skipped while the
 * sends still happen.
 */
class ForwardService(
    private val activity: Activity?,
    private val payload: BaseForwardModel?,
    private val summaries: ArrayList<RoomSummary>,
    private val leavedMsg: String?
) {
    companion object {
        const val TAG = "ForwardService"
    }

    /**
     * Resolved on first access, so building the object needs no session, but the first send throws
     * if currentSession is null.
     */
    private val dataHandler: MXDataHandler by lazy {
        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
    }

    private val myUserId: String by lazy {
        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
    }

    /**
     * Serializes event.content into the string content field of each ForwardMultiReq.
     */
    private val mGson: Gson by lazy {
        GsonBuilder().create()
    }

    /**
     * Returns null when the local store has no event with that id in that room, which makes
     * sendByEventId send nothing at all.
     */
    private fun createMessageByEventId(eventId: String, fromRoomId: String): Message? {
        val event = dataHandler.store.getEvent(eventId, fromRoomId) ?: return null
        return JsonUtils.toMessage(event.content)
    }

    /**
     * Builds the request for one source message and one destination room. For a MediaMessage it
     * zips two netdisk calls keyed by message.url: permission_limit is true exactly when a
     * security wall comes back, and is_public comes from the second call. If either call fails,
     * the zipped Single fails too.
     */
    private fun createNetdiskRequest(
        event: Event,
        message: Message,
        srcRoomId: String,
        dstRoomId: String
    ): Single<ForwardMultiReq>? {
        if (message is MediaMessage) {
            val sourceNetdiskId = message.url
            return baseNetDiskApi.getSecurityWall(sourceNetdiskId)
                .zipWith(
                    baseNetDiskApi.isPublic(sourceNetdiskId),
                    BiFunction<SecurityWallBody?, PublicFile, ForwardMultiReq> { json, isPublic ->
                        return@BiFunction ForwardMultiReq(
                            user = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                            event_type = message.msgtype,
                            content = mGson.toJson(event.content),
                            event_id = sourceNetdiskId,
                            src_user = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                            src_room = srcRoomId,
                            auth_code = null,
                            is_public = isPublic.public,
                            permission_limit = json?.securityWall != null,
                            room_list = arrayListOf(dstRoomId),
                            user_list = ArrayList(),
                            securityWall = json?.securityWall
                        )
                    }
                )
        }

        // Non-media requests carry no netdisk id and no public or permission flags.
        return Single.just(
            ForwardMultiReq(
                user = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                event_type = message.msgtype,
                content = mGson.toJson(event.content),
                event_id = null,
                src_user = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                src_room = srcRoomId,
                auth_code = null,
                is_public = false,
                permission_limit = false,
                room_list = arrayListOf(dstRoomId),
                user_list = ArrayList(),
                securityWall = null
            )
        )
    }

    /**
     * A null or blank body such as "  " yields null, so sendLeavedMessage sends nothing.
     */
    private fun createTextMessage(body: String?): Message? {
        return if (body.isNullOrBlank()) {
            null
        } else {
            Message().apply {
                msgtype = Message.MSGTYPE_TEXT
                this.body = body
            }
        }
    }

    /**
     * Copies the ForwardUrl fields into a UrlInfo, while the message body carries the plain url
     * string.
     */
    private fun createUrlMessage(url: ForwardUrl?): UrlMessage? {
        if (url == null) {
            return null
        }
        val urlInfo = UrlInfo()
        urlInfo.title = url.title
        urlInfo.description = url.description
        urlInfo.domain = url.domain
        urlInfo.url = url.url
        urlInfo.image = url.imageUrl
        urlInfo.source = url.source

        return UrlMessage().apply {
            msgtype = "m.url"
            body = url.url
            info = urlInfo
        }
    }

    /**
     * Runs forwardMultiple on the IO scheduler and destructures the reply into fileList and
     * urlList. After success only a MediaMessage is sent on; any other message type ends here with
     * nothing sent.
     */
    private fun forwardToNetDisk(
        event: Event,
        message: Message,
        content: ForwardMultiReq,
        roomId: String
    ) {
        NetdiskService.forwardMultiple(content).subscribeOn(Schedulers.io())
            .subscribe({ (fileList, urlList) ->
                if (message is MediaMessage) {
                    // An empty file list means nothing came back to point at, so this room gets no
                    // event.
                    if (fileList.isEmpty()) return@subscribe
                    // Each room works on its own copy, so the shared message is never changed.
                    val roomMessage =
                        JsonUtils.toMessage(JsonUtils.toJson(message)) as? MediaMessage
                            ?: return@subscribe
                    if (content.securityWall != null) {
                        // mark the message as restricted by the security wall
                        roomMessage.addFlag(2)
                    }
                    // The copy now points at the first url returned for this forward instead of
                    // the source netdisk id.
                    roomMessage.setUrl(null, urlList[0])

                    // The Event was built from the original message, so its content must be
                    // replaced or it would still carry the source url.
                    event.updateContent(JsonUtils.toJson(roomMessage))
                    sendEvent(roomId, event)
                }
            }, { e ->
                Log.e(TAG, "forwardToNetDisk", e)
                // Toasts need the UI thread, while this callback runs on an IO thread.
                activity?.runOnUiThread {
                    Toast.makeText(activity, "转发错误", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Accepts either bare message content or a whole event wrapping it: {"content":{"msgtype":…}}
     * returns the inner object, while {"msgtype":…} is returned unchanged.
     */
    private fun getMsgContent(json: String): JsonObject {
        var msgContent = gson.fromJson(json, JsonObject::class.java)
        if (msgContent.has("content")) {
            msgContent = msgContent.get("content").asJsonObject
        }
        return msgContent
    }

    /**
     * Does all its work on a new thread, so send() returns and shows its toast before any message
     * leaves. Each room gets every message in list order. The leavedMsg text follows the loops,
     * but media sends finish asynchronously, so it can reach a room before the forwarded files.
     */
    private fun sendBatch(payload: ForwardBatch, roomSummaries: List<RoomSummary>?) {
        Thread(Runnable {
            val fromRoomId = payload.fromRoomId
            val eventContent = payload.eventContent
            val msgList = eventContent.map {
                val eventContent = gson.fromJson(it, JsonElement::class.java)
                JsonUtils.toMessage(eventContent)
            }

            // With netdisk licensed, media needs fromRoomId, which the !! below requires to be
            // non-null.
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
                roomSummaries?.forEach { summary ->
                    val roomId = summary.roomId
                    msgList.forEach { message ->
                        if (message is MediaMessage) {
                            val event =
                                Event(message, myUserId, roomId)
                            sendFilesMessage(event, message, fromRoomId!!, roomId)
                        } else {
                            sendEventByMessage(message, roomId)
                        }
                    }
                }
            } else {
                roomSummaries?.forEach { summary ->
                    val roomId = summary.roomId
                    msgList.forEach { message ->
                        sendEventByMessage(message, roomId)
                    }
                }
            }

            sendLeavedMessage()
        }).start()
    }

    /**
     * Sends the stored event's content to each room; if the event is not found, even the leavedMsg
     * text is skipped.
     */
    private fun sendByEventId(id: ForwardEventId, list: List<RoomSummary>?) {
        val message = createMessageByEventId(id.eventId, id.fromRoomId)

        if (message != null) {
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
                list?.forEach {
                    val roomId = it.roomId
                    if (message is MediaMessage) {
                        val event = Event(message, myUserId, roomId)
                        sendFilesMessage(event, message, id.fromRoomId, roomId)
                    } else {
                        sendEventByMessage(message, roomId)
                    }
                }
            } else {
                list?.forEach {
                    sendEventByMessage(message, it.roomId)
                }
            }

            sendLeavedMessage()
        }
    }

    /**
     * Rejects blank content, a null room list and an empty room list, each with its own toast,
     * before parsing anything.
     */
    private fun sendContent(content: ForwardContent, list: List<RoomSummary>?) {
        if (content.content.isNullOrBlank()) {
            activity?.let {
                Toast.makeText(activity, "不能发送空消息体", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (list == null) {
            activity?.let {
                Toast.makeText(activity, "无效房间列表", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (list.isEmpty()) {
            activity?.let {
                Toast.makeText(activity, "请选择房间", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // content.content may be an event or bare content; getMsgContent reduces both to the
        // content object.
        val message = JsonUtils.toMessage(getMsgContent(content.content!!))

        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
            list.forEach {
                val roomId = it.roomId
                if (message is MediaMessage) {
                    val event = Event(message, myUserId, roomId)
                    // The media path needs content.roomId as the source room, and the !! throws if
                    // it is null.
                    sendFilesMessage(event, message, content.roomId!!, roomId)
                } else {
                    sendEventByMessage(message, roomId)
                }
            }
        } else {
            list.forEach {
                sendEventByMessage(message, it.roomId)
            }
        }

        sendLeavedMessage()
    }

    /**
     * Rooms unknown to the data handler are skipped silently; each send builds a new
     * MessageSendService for the room.
     */
    private fun sendEvent(roomId: String, event: Event) {
        val room = dataHandler.getRoom(roomId)
        if (room != null) {
            MessageSendService(
                ServiceFactory.getInstance().sessionManager.currentSession!!,
                room
            ).sendEvent(event)
        }
    }

    /**
     * Wraps raw JSON content in an m.room.message event from the current user; does nothing when
     * the room id is blank or the content is null.
     */
    private fun sendEventByJsonObj(content: JsonObject?, roomId: String?) {
        if (!roomId.isNullOrBlank() && content != null) {
            sendEvent(roomId!!, Event("m.room.message", content, myUserId, roomId))
        }
    }

    /**
     * Skips null messages and blank room ids, so a null from toMessage or createUrlMessage just
     * sends nothing.
     */
    private fun sendEventByMessage(message: Message?, roomId: String?) {
        if (!roomId.isNullOrBlank() && message != null) {
            sendEvent(roomId!!, Event(message, myUserId, roomId))
        }
    }

    /**
     * Builds the netdisk request and, on success, hands it to forwardToNetDisk for the actual
     * forward and send. A failure in either netdisk lookup lands in the error branch and shows a
     * send-failure toast.
     */
    private fun sendFilesMessage(
        event: Event,
        message: Message,
        srcRoomId: String,
        dstRoomId: String
    ) {
        val request = createNetdiskRequest(
            event,
            message,
            srcRoomId,
            dstRoomId
        )
        request?.subscribeOn(Schedulers.io())?.subscribe({
            forwardToNetDisk(event, message, it, dstRoomId)
        }, { e ->
            Log.e(TAG, "sendFilesMessage", e)
            activity?.runOnUiThread {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.send_failure),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Uses the constructor's summaries rather than a caller's list; send() passes that same list
     * to every path.
     */
    private fun sendLeavedMessage() {
        createTextMessage(leavedMsg)?.apply {
            summaries.forEach {
                sendEventByMessage(this, it.roomId)
            }
        }
    }

    /**
     * Sends through sendTextMessage so the signals travel with the text. Any room is skipped when
     * the session, data handler or room is missing.
     */
    private fun sendText(text: ForwardText, list: List<RoomSummary>?) {
        list?.forEach { summary ->
            (ServiceFactory.getInstance().sessionManager.currentSession)?.let { session ->
                session.dataHandler?.let { dataHandler ->
                    dataHandler.getRoom(summary.roomId)?.let { room ->
                        MessageSendService(session, room)
                            .sendTextMessage(text.text, signals = text.signals)
                    }
                }
            }
        }

        sendLeavedMessage()
    }

    /**
     * url is non-null here, so createUrlMessage always returns a message; link cards never go
     * through the netdisk.
     */
    private fun sendUrl(url: ForwardUrl, list: List<RoomSummary>?) {
        val message = createUrlMessage(url)

        list?.forEach {
            sendEventByMessage(message, it.roomId)
        }

        sendLeavedMessage()
    }

    /**
     * A null or unknown payload returns with no toast. Every handled type shows the sent toast as
     * soon as its method returns, before any asynchronous send completes, and also after
     * sendContent's early returns.
     */
    fun send() {
        when (payload) {
            is ForwardContent -> {
                sendContent(payload, summaries)
            }
            is ForwardText -> {
                sendText(payload, summaries)
            }
            is ForwardUrl -> {
                sendUrl(payload, summaries)
            }
            is ForwardEventId -> {
                sendByEventId(payload, summaries)
            }
            is ForwardBatch -> {
                sendBatch(payload, summaries)
            }
            else -> return
        }

        activity?.let {
            Toast.makeText(it, activity.getString(R.string.has_sent), Toast.LENGTH_SHORT).show()
        }
    }
}
