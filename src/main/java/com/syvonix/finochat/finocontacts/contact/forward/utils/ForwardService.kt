/*
 * Forwards one payload to each room in a list of room summaries, then sends an optional attached
 * text to the same rooms. send() picks a path by the payload's type. Each path turns the payload
 * into a Message, wraps it in an Event and passes it to MessageSendService through sendEvent. When
 * the licence enables the net-disk feature, media messages first go through NetdiskService so the
 * forwarded copy gets a new net-disk id; that work runs on RxJava's io scheduler, and combined and
 * batch forwards also run on their own thread. Failures on these asynchronous paths are logged and
 * shown as a toast on the activity's UI thread.
 */
package com.syvonix.finochat.finocontacts.contact.forward.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.util.SparseIntArray
import android.widget.Toast
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardBatch
import com.syvonix.finochat.model.forward.ForwardCombine
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardEventId
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.model.space.ForwardMultiReq
import com.syvonix.finochat.model.space.PublicFile
import com.syvonix.finochat.model.space.SecurityWallBody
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
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log

/**
 * Service to forward message to other room.
 */
class ForwardService(private val activity: Activity?,
                     private val payload: BaseForwardModel?,
                     private val summaries: ArrayList<RoomSummary>,
                     private val leavedMsg: String?/*附加消息*/) {

    companion object {
        const val TAG = "ForwardService"
    }

    /**
     * Resolved on first use from the current session; the `!!` throws if no session is open at
     * that moment.
     */
    private val dataHandler: MXDataHandler by lazy(LazyThreadSafetyMode.NONE) {
        ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
    }

    private val myUserId: String by lazy(LazyThreadSafetyMode.NONE) {
        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
    }

    /**
     * Used only to serialize the event content into ForwardMultiReq; parsing elsewhere uses the
     * shared `gson` import.
     */
    private val mGson: Gson by lazy(LazyThreadSafetyMode.NONE) {
        val builder = GsonBuilder()
        builder.create()
    }

    /**
     * Shows the "sent" toast as soon as each path has started its sends, before any threaded or
     * RxJava work finishes, so it does not confirm delivery. A null payload or an unhandled
     * subtype returns early with no toast.
     */
    fun send() {
        when (payload) {
            is ForwardContent -> {
                sendContent(payload, summaries)
                // sendContent already showed its own toast for blank content or an empty room
                // list, so this return skips the "sent" toast in those cases.
                if (payload.content.isNullOrBlank() || summaries.isEmpty()) return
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
            is ForwardCombine -> {
                sendCombine(payload, summaries)
            }
            else -> return
        }

        activity?.apply {
            Toast.makeText(this, getString(R.string.has_sent), Toast.LENGTH_SHORT).show()
        }
    }

    private fun sendUrl(payload: ForwardUrl, roomSummaries: List<RoomSummary>?) {
        val message = createUrlMessage(payload)
        roomSummaries?.forEach {
            sendEventByMessage(message, it.roomId)
        }

        sendLeavedMessage()
    }

    /**
     * Builds a new MessageSendService per room from the session and skips rooms the data handler
     * does not know, so a missing room or session just drops that target.
     */
    private fun sendText(payload: ForwardText, roomSummaries: List<RoomSummary>?) {
        roomSummaries?.forEach {
            val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
            currentSession?.dataHandler?.getRoom(it.roomId)?.apply {
                MessageSendService(currentSession, this)
                    .sendTextMessage(payload.text, signals = payload.signals)
            }
        }
        sendLeavedMessage()
    }

    private fun sendCombine(payload: ForwardCombine, roomSummaries: List<RoomSummary>?) {
        // Returns before starting the thread, so no thread is created when there is nowhere to
        // send.
        if (roomSummaries.isNullOrEmpty()) return
        // Parsing and dispatch run off the caller's thread; the leaved message is sent from here
        // too, after the combined message.
        Thread {
            val msg: CombineForwardMessage =
                gson.fromJson(
                    payload.eventContent,
                    CombineForwardMessage::class.java
                )
            // With the net-disk feature, media inside the bundle must get new ids before sending;
            // otherwise the parsed bundle is sent unchanged to each room.
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
                combineForwardNetdisk(roomSummaries, msg)
            } else {
                roomSummaries.forEach {
                    sendEventByMessage(msg, it.roomId)
                }
                sendLeavedMessage()
            }
        }.start()
    }

    @SuppressLint("CheckResult")
    private fun combineForwardNetdisk(
        roomSummaries: List<RoomSummary>,
        msg: CombineForwardMessage
    ) {
        // `events` is the same list held by `msg`, so updating an event's content here changes
        // what is later sent as `msg`.
        val events: ArrayList<Event> = msg.events
        val list = ArrayList<Message>()
        // Maps the position of each media message among all media to its index in `events`. For
        // events [text, image, text, file], list is [image, file], urls is [u1, u2] and indexList
        // is {0→1, 1→3}.
        val indexList = SparseIntArray()
        val urls = ArrayList<String>() //  所有可以链接转发的url
        var mediaIndex = 0
        events.forEachIndexed { index, e ->
            val message = JsonUtils.toMessage(e.content)
            if (message is MediaMessage) {
                list.add(message)
                urls.add(message.url)
                indexList.put(mediaIndex++, index) //  combineForward url 与 Events 的 index 对应
            }
        }

        // With no media there is nothing to re-register, so the bundle is sent as is.
        if (list.isEmpty()) { //  组合消息中没有媒体文件
            roomSummaries.forEach {
                sendEventByMessage(msg, it.roomId)
            }
            sendLeavedMessage()
            return
        }

        // One request for all media urls. The success handler assumes newNetdiskIDs comes back in
        // the same order as `urls`: with ids [n1, n2], event 1 gets n1 and event 3 gets n2. On
        // error nothing is sent, including the leaved message.
        NetdiskService.combineForwardNetdisk(urls)
            .subscribeOn(Schedulers.io())
            .subscribe({
                it.newNetdiskIDs.forEachIndexed { index, s ->
                    val message = list[index] as MediaMessage
                    message.setUrl(null, s)
                    // The message is re-serialized with its new url and written back into the
                    // original event at its recorded index.
                    events[indexList.get(index)]
                        .updateContent(JsonUtils.toJson(message))
                }
                roomSummaries.forEach {
                    sendEventByMessage(msg, it.roomId)
                }
                sendLeavedMessage()
            }, {
                Log.e(TAG, "combineForwardNetdisk", it)
                activity?.runOnUiThread {
                    val toast = activity.getString(R.string.send_failure)
                    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Silently ignores a blank room id or a null message; createUrlMessage and
     * createMessageByEventId can both yield null.
     */
    private fun sendEventByMessage(message: Message?, roomId: String?) {
        if (roomId.isNullOrBlank() || message == null) return
        sendEvent(roomId, Event(message, myUserId, roomId))
    }

    private fun sendEventByJsonObj(obj: JsonObject?, roomId: String?) {
        if (roomId.isNullOrBlank() || obj == null) return
        sendEvent(roomId, Event(Event.EVENT_TYPE_MESSAGE, obj, myUserId, roomId))
    }

    private fun sendEvent(roomId: String, event: Event) {
        // A room the data handler does not know is skipped without any notice to the user.
        val room = dataHandler.getRoom(roomId) ?: return
        val sendService = MessageSendService(
            ServiceFactory.getInstance().sessionManager.currentSession!!, room
        )
        sendService.sendEvent(event)
    }

    /**
     * Sends to the constructor's `summaries`, not the list passed to the calling path. Nothing is
     * sent when leavedMsg is null or blank, because createTextMessage returns null.
     */
    private fun sendLeavedMessage() {
        createTextMessage(leavedMsg)?.let {
            summaries.forEach { summary ->
                sendEventByMessage(it, summary.roomId)
            }
        }
    }

    /**
     * Copies the link preview fields into UrlInfo; the body is the plain url, so clients that
     * ignore `info` still show the link.
     */
    private fun createUrlMessage(payload: ForwardUrl?): UrlMessage? {
        if (payload == null) return null
        val urlInfo = UrlInfo()
        urlInfo.url = payload.url
        urlInfo.image = payload.imageUrl
        urlInfo.description = payload.description
        urlInfo.domain = payload.domain
        urlInfo.source = payload.source
        urlInfo.title = payload.title

        val message = UrlMessage()
        message.msgtype = "m.url"
        message.body = payload.url
        message.info = urlInfo
        return message
    }

    /**
     * Validation happens in order: blank content, then a null list, then an empty list; each shows
     * its own toast and stops before anything is sent.
     */
    private fun sendContent(payload: ForwardContent, roomSummaries: List<RoomSummary>?) {
        val content = payload.content
        if (content.isNullOrBlank()) {
            activity?.apply {
                Toast.makeText(this, "不能发送空消息体", Toast.LENGTH_SHORT).show()
            }
            return
        }

        if (roomSummaries == null) {
            activity?.apply {
                Toast.makeText(this, "无效房间列表", Toast.LENGTH_SHORT).show()
            }
            return
        }

        if (roomSummaries.isEmpty()) {
            activity?.apply {
                Toast.makeText(this, "请选择房间", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // Accepts either a whole event JSON or a bare content object; getMsgContent reduces both
        // to the content.
        val message = JsonUtils.toMessage(getMsgContent(payload.content!!))

        // The same Message instance is reused for every room; forwardToNetDisk works on a JSON
        // copy, so rewriting the url for one room does not leak into the next.
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
            roomSummaries.forEach {
                if (message !is MediaMessage) {
                    sendEventByMessage(message, it.roomId)
                } else {
                    // A fresh Event is built per target room, so each room's event can carry its
                    // own net-disk id.
                    sendFilesMessage(
                        Event(message, myUserId, it.roomId),
                        message,
                        payload.roomId,
                        it.roomId
                    )
                }
            }
        } else {
            roomSummaries.forEach {
                sendEventByMessage(message, it.roomId)
            }
        }
        sendLeavedMessage()
    }

    private fun sendBatch(payload: ForwardBatch, roomSummaries: List<RoomSummary>?) {
        // Runs on a new thread, so send() returns and toasts before these messages go out.
        Thread {
            val fromRoomId = payload.fromRoomId
            // Each entry is parsed to a JsonElement and then converted to a Message; the list
            // keeps the payload's order, which is also the send order within each room.
            val messageJsons = payload.eventContent.map {
                JsonUtils.toMessage(gson.fromJson(it, JsonElement::class.java))
            }.toList()
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
                roomSummaries?.forEach {
                    val roomId = it.roomId
                    messageJsons.forEach { message ->
                        if (message !is MediaMessage) {
                            sendEventByMessage(message, roomId)
                        } else {
                            sendFilesMessage(
                                Event(message, myUserId, roomId),
                                message,
                                fromRoomId,
                                roomId
                            )
                        }
                    }
                }
            } else {
                roomSummaries?.forEach {
                    val roomId = it.roomId
                    messageJsons.forEach { message ->
                        sendEventByMessage(message, roomId)
                    }
                }
            }
            sendLeavedMessage()
        }.start()
    }

    private fun sendByEventId(payload: ForwardEventId, roomSummaries: List<RoomSummary>?) {
        val fromRoomId = payload.fromRoomId
        // Returns before sending anything, including the leaved message, when the stored event's
        // content cannot be turned into a Message.
        val message = createMessageByEventId(payload.eventId, fromRoomId) ?: return
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
            roomSummaries?.forEach {
                val roomId = it.roomId
                if (message !is MediaMessage) {
                    sendEventByMessage(message, roomId)
                } else {
                    sendFilesMessage(Event(message, myUserId, it.roomId), message, fromRoomId, roomId)
                }
            }
        } else {
            roomSummaries?.forEach {
                sendEventByMessage(message, it.roomId)
            }
        }
        sendLeavedMessage()
    }

    /**
     * Reads the event from the local store of the source room.
     */
    private fun createMessageByEventId(eventId: String, roomId: String): Message? {
        return JsonUtils.toMessage(dataHandler.store.getEvent(eventId, roomId).content)
    }

    /**
     * For {"type":…, "content":{…}} this returns the inner object; a JSON object without a
     * "content" key is returned unchanged.
     */
    private fun getMsgContent(json: String): JsonObject {
        val msgJo = gson.fromJson(json, JsonObject::class.java)
        return if (msgJo.has("content")) {
            msgJo.get("content").asJsonObject
        } else {
            msgJo
        }
    }

    @SuppressLint("CheckResult")
    private fun sendFilesMessage(
        curEvent: Event,
        originMessage: Message,
        srcRoomId: String?,
        dstRoomId: String
    ) {
        // Two steps per room: build the request, which for media queries the security wall and the
        // public flag, then call forwardMultiple. An error in either step ends in a toast and
        // nothing is sent to that room.
        createNetdiskRequest(curEvent, originMessage, srcRoomId, dstRoomId)
            .subscribeOn(Schedulers.io())
            .subscribe({
                forwardToNetDisk(curEvent, originMessage, it, dstRoomId)
            }, {
                Log.e(TAG, "sendFilesMessage", it)
                activity?.runOnUiThread {
                    val toast = activity.getString(R.string.send_failure)
                    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Produces the request body for NetdiskService.forwardMultiple, targeting exactly one
     * destination room.
     */
    private fun createNetdiskRequest(
        curEvent: Event,
        originMessage: Message,
        srcRoomId: String?,
        dstRoomId: String
    ): Single<ForwardMultiReq> {
        if (originMessage is MediaMessage) {
            val netdiskId = originMessage.url
            // Both net-disk calls must succeed before the request is built; whether a security
            // wall is set is derived from a non-null securityWall.
            val single: Single<ForwardMultiReq> =
                baseNetDiskApi.getSecurityWall(netdiskId)
                    .zipWith(baseNetDiskApi.isPublic(netdiskId),
                        BiFunction<SecurityWallBody, PublicFile, ForwardMultiReq> { wall, isPublic ->
                            ForwardMultiReq(
                                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                                originMessage.msgtype,
                                mGson.toJson(curEvent.content),
                                netdiskId,
                                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                                srcRoomId,
                                null,
                                isPublic.public,
                                wall.securityWall != null,
                                arrayListOf(dstRoomId),
                                arrayListOf(),
                                wall.securityWall
                            )
                        })
            return single
        } else {
            // Non-media messages have no net-disk id, so the request is built directly with no
            // url, not public and no security wall.
            val single: Single<ForwardMultiReq> = Single.just(
                ForwardMultiReq(
                    ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                    originMessage.msgtype,
                    mGson.toJson(curEvent.content),
                    null,
                    ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                    srcRoomId,
                    null,
                    false,
                    false,
                    arrayListOf(dstRoomId),
                    arrayListOf(),
                    null
                )
            )
            return single
        }
    }

    @SuppressLint("CheckResult")
    private fun forwardToNetDisk(
        curEvent: Event,
        originMessage: Message,
        forwardReq: ForwardMultiReq,
        dstRoomId: String
    ) {
        NetdiskService.forwardMultiple(forwardReq)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Destructures the response into the conversations and the new ids issued for the
                // forwarded file.
                val (conversations, newNetdiskIds) = it
                if (originMessage is MediaMessage) {
                    // An empty conversation list ends the callback without sending and without any
                    // toast.
                    if (conversations.isEmpty()) {
                        return@subscribe
                    }
                    // A JSON round trip gives a separate MediaMessage, so originMessage stays
                    // unchanged for the other target rooms.
                    val message = JsonUtils.toMessage(JsonUtils.toJson(originMessage)) as MediaMessage
                    // Flag 2 is added only when the request carried a security wall.
                    if (forwardReq.securityWall != null) {
                        message.addFlag(2)
                    }
                    // Only one file was forwarded, so the first new id replaces the url before the
                    // event content is rebuilt and sent.
                    message.setUrl(null, newNetdiskIds[0])
                    curEvent.updateContent(JsonUtils.toJson(message))
                    sendEvent(dstRoomId, curEvent)
                }
            }, {
                Log.e(TAG, "forwardToNetDisk", it)
                activity?.runOnUiThread {
                    val toast = "转发错误"
                    Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Returns null for null or blank text, which sendLeavedMessage uses to skip sending entirely.
     */
    private fun createTextMessage(text: String?): Message? {
        if (text.isNullOrBlank()) return null
        val message = Message()
        message.msgtype = Message.MSGTYPE_TEXT
        message.body = text
        return message
    }
}
