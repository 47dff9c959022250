/*
 * Builds outgoing chat messages for one room, records each one as a local row and a stored event,
 * and sends it through the room, uploading media first when the message points at a local file.
 * Most send paths pass through addMessageRow, which rewrites the content with order and extra
 * fields, hands the row to the listener and commits the event to the store. They then reach
 * send(MessageRow), which blocks direct rooms without friendship and submits the event with a
 * SendEventCallback. Upload paths stream the file, encrypt it when both the room and the session
 * enable crypto, and call send once the upload listener returns the content URI. Each success
 * reported to SendEventCallback calls resendUnsentMessages, so stored unsent events are retried
 * one success at a time.
 */
package com.syvonix.finochat.repository.message

import android.app.AlertDialog
import android.content.Context
import android.graphics.Point
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.Toast
import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.components.content.getAppVersion
import com.syvonix.finochat.components.utils.gson.asString
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.account.Payload
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.model.room.EnterRoomContent
import com.syvonix.finochat.model.room.VersionInfo
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.Topic
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.utility.utils.screenSize
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.crypto.MXEncryptedAttachments
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.listeners.MXMediaUploadListener
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.BaseConvoMessage
import org.gallarel.androidsdk.rest.model.ConvoReplyMessage
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionInfo
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionMessage
import org.gallarel.androidsdk.rest.model.message.LocationInfo
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.ProductInfo
import org.gallarel.androidsdk.rest.model.message.ProductMessage
import org.gallarel.androidsdk.rest.model.message.Signal
import org.gallarel.androidsdk.rest.model.message.TextInfo
import org.gallarel.androidsdk.rest.model.message.TextMessage
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

class MessageSendService @JvmOverloads constructor(internal val mSession: MXSession, internal val mRoom: Room, internal val mSendingCallback: MessageSendingListener = object : MessageSendingListener {}) {

    // Read once from the session manager when the service is built. Toasts, string lookups and the
    // encryption alert all use this context, while sendLocationMessage uses the imported context
    // instead.
    internal val mContext = ServiceFactory.getInstance().sessionManager.context

    // Only getVideoThumbnailUrl uses this field; the upload methods call mSession.mediasCache
    // directly.
    internal val mMediasCache = mSession.mediasCache
    // addMessageRow commits outgoing events to this store, and SendEventCallback updates it when a
    // send succeeds.
    internal val mStore = mSession.dataHandler.store

    internal val mRoomId = mRoom.roomId
    // Posts work to the main thread, such as the not-friend toast and the redact success log.
    internal val mUiHandler = Handler(Looper.getMainLooper())

    // Snapshot of unsent events taken by resendUnsentMessages; its first entry is resent and then
    // removed.
    internal var mResendingEventsList = ArrayList<Event>()
    // resend drops the entry keyed by the id of the event it resends.
    internal val mPendingRelaunchTimersByEventId = HashMap<String, Timer>()

    //================================================================================
    // Send message management
    //================================================================================

    private fun getApiPrefix(): String {
        // Chooses the prefix passed to every uploadContent call: RetrofitUtil.PREFIX when the
        // license reports the isNetDisk feature, otherwise an empty string.
        return if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isNetDisk()) RetrofitUtil.PREFIX else ""
    }

    // True sends a typing-enter notification to the room and false sends a typing-leave
    // notification.
    fun notifyTypingEvents(isTyping: Boolean) {
        if (isTyping) {
            mRoom.notifyTypingEnter()
        } else {
            mRoom.notifyTypingLeave()
        }
    }

    /**
     * File upload error callback
     */
    internal fun commonMediaUploadError(statusCode: Int, errorMessage: String?, messageRow: MessageRow) {
        // Marks the row's event undeliverable and shows a long toast with the generic upload error
        // string. Each caller follows this with notifyItemChanged so the listener can redraw the
        // row.
        messageRow.event.mSentState = Event.SentState.UNDELIVERABLE
        Toast.makeText(mContext, mContext!!.getString(R.string.file_upload_error), Toast.LENGTH_LONG).show()
    }

    /**
     * File sending callbacks
     */
    inner class FileUploadCallback internal constructor(messageRow: MessageRow, private val mFileMessage: FileMessage,
                                                        private val mUrl: String, private val mEncryptionResult: MXEncryptedAttachments.EncryptionResult?) : MXMediaUploadListener() {
        /**
         * Holds the row until the first upload outcome. Both handlers clear it afterwards, so any
         * later call for the same upload returns at the null check and the row is never failed or
         * sent twice.
         */
        private var mMessageRow: MessageRow?

        init {
            mMessageRow = messageRow
        }

        override fun onUploadError(uploadId: String?, serverResponseCode: Int, serverErrorMessage: String?) {
            val row = mMessageRow ?: return
            commonMediaUploadError(serverResponseCode, serverErrorMessage, row)
            mSendingCallback.notifyItemChanged(row)
            mMessageRow = null
        }

        /**
         * With no encryption result, the uploaded content URI becomes the message url. For an
         * encrypted upload, the URI is written into the encrypted file info instead, and that info
         * is attached as file.
         */
        override fun onUploadComplete(uploadId: String?, contentUri: String?) {
            val row = mMessageRow ?: return
            if (null == mEncryptionResult) {
                mFileMessage.url = contentUri
            } else {
                val encryptedFileInfo = mEncryptionResult.mEncryptedFileInfo
                encryptedFileInfo.url = contentUri
                mFileMessage.file = encryptedFileInfo
            }

            // The content is rewritten with the updated message and the state reset to SENDING,
            // because send stops early for events whose isUndeliverable is true. send then runs
            // with no ApiCallback.
            row.event.content = JsonUtils.toJson(mFileMessage)
            row.event.mSentState = Event.SentState.SENDING
            send(row)
            mMessageRow = null
        }
    }

    /**
     * Redacts an event.
     * @param eventId the id of the event to redact
     */
    fun redactEvent(eventId: String) {
        // All three failure paths log and show the same short could_not_redact toast. A success
        // with a null event does nothing; otherwise only a debug log is posted to the main thread.
        // No row or store change happens here.
        mRoom.redact(eventId, object : ApiCallback<Event> {
            private fun onError() {
                Toast.makeText(mContext, mContext!!.getString(org.gallarel.androidsdk.R.string.could_not_redact), Toast.LENGTH_SHORT).show()
            }

            override fun onMatrixError(e: MatrixError) {
                Log.e(LOG_TAG, "redact onMatrixError:" + e.localizedMessage)
                onError()
            }

            override fun onNetworkError(e: Exception) {
                Log.e(LOG_TAG, "redact onNetworkError:", e)
                onError()
            }

            override fun onUnexpectedError(e: Exception) {
                Log.e(LOG_TAG, "redact onUnexpectedError:", e)
                onError()
            }

            override fun onSuccess(event: Event?) {
                if (event == null) {
                    return
                }
                mUiHandler.post {
                    Log.d(LOG_TAG, "redact onSuccess: " + event.eventId)
                }
            }
        })
    }

    /**
     * Room hint.
     * @param body the hint message body.
     */
    fun sendRoomHintMessage(body: String) {
        // Builds an m.room.ext.chatwith event whose content is a Message with only a body, and
        // createDummyEventId gives it a local id. sendEvent passes the event straight to
        // addMessageRow, so, unlike send(Message), roomEventHandler.preProcessMessage is not
        // applied.
        val message = Message()
        message.body = body
        val hint = Event().apply {
            type = "m.room.ext.chatwith"
            content = JsonUtils.toJson(message)
            originServerTs = System.currentTimeMillis()
            sender = mSession.myUserId
            roomId = mRoomId
            mSentState = Event.SentState.SENDING
            createDummyEventId()
        }
        sendEvent(hint)
    }


    /**
     * Single chat text message.
     * @param body the text message body.
     */
    fun sendSingleChatMessage(body: String) {
        // Takes the same path as sendRoomHintMessage, but uses the message event type and the text
        // msgtype. Because of that type, OnMsgSendCallback reports it to statistics once the send
        // finishes.
        val message = Message()
        message.msgtype = Message.MSGTYPE_TEXT
        message.body = body
        val event = Event().apply {
            type = Event.EVENT_TYPE_MESSAGE
            content = JsonUtils.toJson(message)
            originServerTs = System.currentTimeMillis()
            sender = mSession.myUserId
            roomId = mRoomId
            mSentState = Event.SentState.SENDING
            createDummyEventId()
        }

        sendEvent(event)
    }

    // Goes through send(Message), so the room event handler may replace the notice before it is
    // stored.
    fun sendRoomNotice(content: String) {
        val message = Message()
        message.msgtype = Message.MSGTYPE_NOTICE
        message.body = content
        send(message)
    }

    fun sendTextMessage(body: String?, formatted_body: String? = null, format: String? = null,
                               signals: List<Signal>? = null, extra: Map<String, String>? = null, mimetype: String? = null) {
        val textMessage = TextMessage()
        // Any signal of type "@" turns the message into m.alert; otherwise it stays plain text.
        // For example, signals of types "@" (val "u1") and "#" give msgtype m.alert and idlist
        // ["u1"]. A lone "#" signal sets signals but leaves idlist unset.
        textMessage.msgtype = if (signals?.any { it.type == "@" } == true) "m.alert" else Message.MSGTYPE_TEXT
        textMessage.body = body
        if (!signals.isNullOrEmpty()) {
            textMessage.signals = signals
            // ids of the mentioned users
            signals.filter { it.type == "@" }.map { it.`val`.asString() }.takeIf { it.isNotEmpty() }?.let { textMessage.idlist = ArrayList(it) }
        }
        // format and formatted_body are copied even when null. extra is set only when given, and
        // info only when a mimetype is given.
        textMessage.format = format
        textMessage.formatted_body = formatted_body
        extra?.let { textMessage.extra = it }
        if (mimetype != null) {
            textMessage.info = TextInfo().apply { this.mimetype = mimetype }
        }
        send(textMessage)
    }

    // The body may be null; the product details travel in info.
    fun sendProductMessage(content: String?, info: ProductInfo) {
        val productMessage = ProductMessage()
        productMessage.body = content
        productMessage.info = info
        send(productMessage)
    }

    // Packs the link preview fields into UrlInfo; sendUrlActionMessage below differs only in also
    // setting action.
    fun sendUrlMessage(content: String?, title: String?, description: String?, domain: String?, url: String?, image: String?, source: String?) {
        val urlMessage = UrlMessage()
        urlMessage.body = content
        urlMessage.info = UrlInfo().apply {
            this.title = title
            this.url = url
            this.domain = domain
            this.description = description
            this.image = image
            this.source = source
        }
        send(urlMessage)
    }

    fun sendUrlActionMessage(content: String?, title: String?, description: String?, domain: String?, url: String?, image: String?, source: String?, action: String?) {
        val urlMessage = UrlMessage()
        urlMessage.body = content
        urlMessage.info = UrlInfo().apply {
            this.title = title
            this.description = description
            this.domain = domain
            this.url = url
            this.image = image
            this.source = source
            this.action = action
        }
        send(urlMessage)
    }

    fun sendLocationMessage(name: String, address: String, lat: Double, lon: Double) {
        val locationMessage = LocationMessage()
        locationMessage.msgtype = "m.location"
        // The body is a bracketed localized label read through the imported context, not mContext.
        // Name, address and coordinates go in info.
        locationMessage.body = "[${context.getString(R.string.location_information)}]"
        locationMessage.info = LocationInfo().apply {
            this.name = name
            this.address = address
            this.latitude = lat
            this.longitude = lon
        }
        send(locationMessage)
    }

    //=======================================
    // 投资组合
    //=======================================

    fun sendInvestmentCollectionMessage(info: InvestmentCollectionInfo) {
        val message = InvestmentCollectionMessage()
        // The body is a fixed bracketed label, and the investment data travels in info. The
        // message goes through send(Message) like the other typed messages.
        message.body = "[投资组合]"
        message.info = info
        send(message)
    }

    /**
     * Send a conversation reply.
     * @param isShow false to send a hidden reply with an empty body
     */
    fun sendConvoReply(msg: BaseConvoMessage, body: String?, type: String, value: String?, isShow: Boolean = true) {
        // Builds an fc.convo.reply that copies version and msgid from msg and wraps type and value
        // in a ConvoReplyMessage. The flag sense differs between overloads: here isShow defaults
        // to true, and false gives an empty body with hide set. The other overload takes hide,
        // which defaults to true.
        val message = BaseConvoMessage()
        message.msgtype = "fc.convo.reply"
        message.body = if (!isShow) "" else body
        message.hide = !isShow
        message.version = msg.version
        message.msgid = msg.msgid
        message.reply = ConvoReplyMessage(type, value)
        send(message)
    }

    /**
     * Send a conversation reply.
     * @param hide true to send a hidden reply with an empty body
     */
    fun sendConvoReply(msg: BaseConvoMessage, title: String, type: String, value: String?, extraValue: String?, data: JsonElement?, hide: Boolean = true) {
        // Builds the same reply, adding extraValue and data. When hide is true (the default), the
        // title is dropped and the body is empty. For example, hide=false with title "Yes" sends
        // body "Yes" with hide false.
        val message = BaseConvoMessage()
        message.msgtype = "fc.convo.reply"
        message.body = if (hide) "" else title
        message.hide = hide
        message.version = msg.version
        message.msgid = msg.msgid
        message.reply = ConvoReplyMessage(type, value, extraValue, data)
        send(message)
    }

    /**
     * Send the enter room event.
     */
    fun sendEnterRoom() {
        sendUserRoomEvent("m.room._ext.enter")
    }

    /**
     * Send the leave room event.
     */
    fun sendLeaveRoom() {
        sendUserRoomEvent("m.room._ext.leave")
    }

    /**
     * Send an enter or leave room event with the device and app versions.
     * @param eventType the enter or leave room event type
     */
    private fun sendUserRoomEvent(eventType: String) {
        // Runs only when RoomUtils.isSendEnterRoom allows it for this room. The content is
        // EnterRoomContent as a JSON tree plus an extra object whose to field holds the direct
        // user id. VersionInfo carries the OS release, the device model, the app name (empty when
        // unavailable) and the app version. mRoom.sendEnterRoom sends the event, so no row is
        // added, nothing is stored here and SendEventCallback is not involved.
        if (RoomUtils.isSendEnterRoom(mRoom)) {
            val info = VersionInfo(
                    3, Build.VERSION.RELEASE, Build.MODEL, mContext.getAppName()
                    ?: "", mContext.getAppVersion()
            )
            val content = gson.toJsonTree(EnterRoomContent(mSession.myUserId, mRoomId, info))
            val contentJson = content.asJsonObject
            val extra = JsonObject()
            extra.addProperty("to", mRoom.getDirectUserId())
            contentJson.add("extra", extra)
            val sendEvent = Event(eventType, contentJson, mSession.credentials.userId, mRoom.roomId)
            mRoom.sendEnterRoom(sendEvent)
        }
    }

    //================================================================================
    // Sending management
    //================================================================================

    /**
     * Internal method to create the message row and store it.
     * @param message the message.
     * @return the message row
     */
    private fun addMessageRow(message: Message) = addMessageRow(Event(message, mSession.myUserId, mRoomId))

    /**
     * Internal method to create the message row and store it.
     * @param type the event type
     * @param content the event content
     * @return the message row
     */
    private fun addMessageRow(type: String, content: JsonObject) = addMessageRow(Event(type, content, mSession.myUserId, mRoomId))

    /**
     * Internal method to create the message row and store it.
     * @param event the event
     * @return the message row
     */
    private fun addMessageRow(event: Event): MessageRow {
        // Round-trips the content through JsonUtils.toMessage to attach fields before storing.
        // orderId comes from the current session's swan content and is null when there is no
        // session or no value.
        val message = JsonUtils.toMessage(event.getContent())
        message.orderId = ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.getSwanContent("orderId")
        // extra is copied into a fresh HashMap before each write, so the map the message arrived
        // with is not modified in place. Rooms that send enter events also get extra.to set to the
        // direct user id.
        if (RoomUtils.isSendEnterRoom(mRoom)) {
            message.extra = message.extra?.let { HashMap(it) } ?: HashMap()
            message.extra?.put("to", mRoom.getDirectUserId())
        }
        // Every outgoing row gets extra.roomType from the room's custService type, stored even
        // when that type is null.
        message.extra = message.extra?.let { HashMap(it) } ?: HashMap()
        message.extra?.put("roomType", mRoom.roomTopicProperty.custService?.type)
        // The rewritten content replaces the event's content, so the row and the store both see
        // the added fields.
        event.content = JsonUtils.toJson(message)
        val messageRow = MessageRow(event, mRoom.state)

        // The listener receives the row before the event is stored and before any send or upload
        // starts.
        mSendingCallback.addMessageRow(messageRow)

        storeOutgoingEvent(event)

        return messageRow
    }

    /**
     * Store an event into the store.
     * @param event the event to store.
     */
    private fun storeOutgoingEvent(event: Event): Event {
        // Stores the event as outgoing in the room and commits the store immediately, before any
        // network work begins.
        mRoom.storeOutgoingEvent(event)
        mStore.commit()

        return event
    }

    /**
     * Send a message row to the room.
     * @param messageRow the message row to send
     */
    internal fun send(messageRow: MessageRow, callback: ApiCallback<Void>? = null) {
        // Common end of the row-based send paths. It fixes orderId, blocks direct rooms without
        // friendship, skips undeliverable events and submits the rest with a SendEventCallback.
        // The optional callback hears the outcome after the listener does.
        val event = messageRow.event
        val message = JsonUtils.toMessage(event.getContent())

        // orderId is recomputed here and overrides the value addMessageRow set; only an open
        // dispatch room keeps its orderId. For example, type "dispatch" with isClosed false and
        // orderId "A1" yields "A1". The same room with isClosed true, any other type, or no
        // custService yields null.
        message.orderId = if (mRoom.roomTopicProperty.custService?.type != "dispatch") {
            null
        } else if (mRoom.roomTopicProperty.custService?.isClosed == true) {
            null
        } else {
            mRoom.roomTopicProperty.custService?.orderId
        }
        event.content = JsonUtils.toJson(message)

        // messages cannot be sent in a direct room when the users are not friends
        val dataHandler = mSession.dataHandler
        // In a direct room whose users are not friends, the data handler marks the event
        // undeliverable and nothing is sent. The listener gets an empty code with the tip, the
        // toast is posted to the main thread, and the callback receives a MatrixError with code
        // NOT_FRIEND.
        if (RoomSummaryUtils.isDirectRoom(dataHandler, mRoomId) && !mRoom.isFriendsInDirectRoom()) {
            dataHandler.updateEventState(event, Event.SentState.UNDELIVERABLE)
            val notFriendTip = mContext.getString(R.string.fc_are_not_friends_can_not_send_message_tip)
            mSendingCallback.onEventSendFail(event, "", notFriendTip)
            mUiHandler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(mContext, notFriendTip, Toast.LENGTH_SHORT).show()
                }
            })
            if (null != callback) {
                callback.onMatrixError(MatrixError("NOT_FRIEND", notFriendTip))
            }
            return
        }

        // Events already undeliverable stop here with only a log. This is why upload completion
        // sets SENDING before calling send.
        if (event.isUndeliverable()) {
            Log.e(LOG_TAG, "sendEvent  Undeliverable")
            return
        }
        Log.d(LOG_TAG, "send message eventId:${event.eventId} content:${event.contentAsJsonObject}")
        // Start time for the send duration reported to StatisticsManager.
        val startTime = System.currentTimeMillis()

        // SendEventCallback invokes this with 200 on success or 500 on any failure. Only
        // m.room.message events are reported, with their msgtype, the elapsed time and the code,
        // and are passed to the room event handler's onMessageSended. For example, a send started
        // at 1000 ms that fails at 1350 ms reports duration 350 and code 500.
        class OnMsgSendCallback(private val sentEvent: Event, private val startTime: Long, private val sentMessage: Message) : (Int) -> Unit {
            override fun invoke(statusCode: Int) {
                if (sentEvent.type == Event.EVENT_TYPE_MESSAGE) {
                    val msgtype = sentEvent.getContent().asJsonObject?.get("msgtype")?.asString() ?: ""
                    StatisticsManager.onMessageSend(mRoomId, sentEvent.eventId, msgtype,
                            sentEvent.sender, System.currentTimeMillis() - startTime, statusCode)
                    ServiceFactory.getInstance().chatRoomManager.roomEventHandler?.onMessageSended(mRoom, sentMessage, sentEvent)
                }
            }
        }

        // The same event object goes to the callback and stays in messageRow; SendEventCallback
        // relies on this when it replaces the stored copy.
        mRoom.sendEvent(event, SendEventCallback(event, callback, OnMsgSendCallback(event, startTime, message), messageRow))
    }

    // Takes a prebuilt event; addMessageRow still rewrites its content.
    fun sendEvent(event: Event, callback: ApiCallback<Void>? = null) {
        send(addMessageRow(event), callback)
    }

    // Builds an event from a raw type and JSON content, then follows the same row, store and send
    // steps.
    fun send(type: String, content: JsonObject, callback: ApiCallback<Void>? = null) {
        send(addMessageRow(type, content), callback)
    }

    // When a room event handler exists, a non-null preProcessMessage result is sent; a null result
    // sends the original message. With no handler, the original message is sent.
    fun send(message: Message, callback: ApiCallback<Void>? = null) {
        ServiceFactory.getInstance().chatRoomManager.roomEventHandler?.let {
            it.preProcessMessage(mRoom, message)?.let { processedMsg ->
                send(addMessageRow(processedMsg), callback)
            } ?: run {
                send(addMessageRow(message), callback)
            }
        } ?: run {
            send(addMessageRow(message), callback)
        }
    }

    /**
     * Send a text message to the QQ account bound to the room.
     * @param message the message
     * @param event the event of the message
     */
    fun send(message: Message, event: Event) {
        // Sends the message body through the REST sendTextToQQ call instead of the room. The
        // sender id comes from the pref_qq_state preference JSON; it and every colon are stripped
        // from the topic's qqid to get the receiver. For example, qqid "111:222" with stored id
        // "111" gives receiver "222". No row is added or stored. Success reports
        // onEventSendSuccess on the main thread; failure is only logged.
        val dataHandler = ServiceFactory.getInstance().sessionManager.currentSession.dataHandler
        val topic: Topic = RoomSummaryUtils.getTopic(mRoom.topic)
        val qqState = mContext.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("pref_qq_state", "")
        val qq = Gson().fromJson(qqState, QQState::class.java).qq
        var receiver = topic.qqid
        if (receiver.contains(qq)) {
            receiver = receiver.replace(qq, "")
        }
        if (receiver.contains(":")) {
            receiver = receiver.replace(":", "")
        }
        // The fourth Payload value is 1 for a non-direct topic and 0 for a direct one.
        val payload = Payload(qq, qq, receiver, if (!topic.isDirect) 1 else 0, 0, "", message.body)
        Log.i("ttt", "sendTextToQQ：$payload")
        RetrofitUtil.apiService().sendTextToQQ(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mSendingCallback.onEventSendSuccess(event) },
                        { Log.e(LOG_TAG, "sendTextToQQ failed with ${it.localizedMessage}") })
    }

    //================================================================================
    // File upload
    //================================================================================

    /**
     * Upload an image content
     * @param imageMessage the image
     * @param messageRow the message row
     * @param anImageUrl the media Url
     * @param mediaFilename the media file name
     * @param mediaMimeType the media mimeType
     */
    fun uploadImageContent(imageMessage: ImageMessage?, messageRow: MessageRow?, anImageUrl: String, mediaFilename: String, mediaMimeType: String?, hasOriginalImage: Boolean) {
        // Uploads a local image, then sends it. url starts as the local path and is handed to
        // uploadContent with the stream. A null imageMessage starts a new send; resend passes its
        // existing message with info already filled.
        var url: String? = anImageUrl
        var mimeType: String? = null
        var stream: InputStream? = null
        var encryptionResult: MXEncryptedAttachments.EncryptionResult? = null

        // A new ImageMessage starts with the local url, the given filename as body and the
        // original-image flag.
        val imageMessage = imageMessage ?: ImageMessage().apply {
            this.url = anImageUrl
            this.body = mediaFilename
            this.hasOriginalImage = hasOriginalImage
        }

        try {
            val imageUri = try {
                Uri.parse(anImageUrl).also {
                    // Image info is read from the file only when it is missing. If parsing or
                    // filling throws, url is cleared and the exception is rethrown to the outer
                    // catch. That catch only logs, so the method still creates the row and calls
                    // uploadContent.
                    if (null == imageMessage.info) {
                        Room.fillImageInfo(mContext, imageMessage, it, mediaMimeType)
                    }
                }
            } catch (e: Exception) {
                // no upload id when the image info cannot be read
                url = null
                throw e
            }

            mimeType = imageMessage.info.mimetype

            val filename = imageUri.path ?: ""
            stream = FileInputStream(File(filename))

            // Encryption happens only when the room is encrypted and session crypto is on. The
            // plain stream is closed, and the encrypted stream and octet-stream type replace it. A
            // null result shows the alert and returns before any row is created.
            if (mRoom.isEncrypted && mSession.isCryptoEnabled) {
                encryptionResult = MXEncryptedAttachments.encryptAttachment(stream, mimeType)
                stream.close()
                if (null == encryptionResult) {
                    displayEncryptionAlert()
                    return
                }
                stream = encryptionResult.mEncryptedStream
                mimeType = "application/octet-stream"
            }

            val body: String? = imageMessage.body

            // The body falls back to the last path segment, then below to "Image". For example, a
            // message with no body for /sdcard/a/photo.jpg gets body photo.jpg.
            if (null == body || body.isEmpty()) {
                imageMessage.body = imageUri.lastPathSegment
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "uploadImageContent failed with ${e.message}")
        }

        if (TextUtils.isEmpty(imageMessage.body)) {
            // set a default body
            imageMessage.body = "Image"
        }

        // An existing row is reused; otherwise a new row is added and stored. Either way it is
        // marked SENDING.
        val localMessageRow = messageRow ?: addMessageRow(imageMessage)

        localMessageRow.event.mSentState = Event.SentState.SENDING

        // Captured as a val so the listener can null-check a fixed value.
        val result = encryptionResult
        mSession.mediasCache.uploadContent(stream, imageMessage.body, mimeType, url, getApiPrefix(), Message.MSGTYPE_IMAGE, mRoomId, Gson().toJson(imageMessage), false, "", HashMap(), object : MXMediaUploadListener() {
            override fun onUploadError(uploadId: String?, serverResponseCode: Int, serverErrorMessage: String?) {
                commonMediaUploadError(serverResponseCode, serverErrorMessage, localMessageRow)
                mSendingCallback.notifyItemChanged(localMessageRow)
            }

            // On completion the content URI goes to url or into the encrypted file info, the row's
            // content is rewritten, and send submits it. On error the row is marked failed and the
            // listener is told.
            override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                if (null == result) {
                    imageMessage.url = contentUri
                } else {
                    val encryptedFileInfo = result.mEncryptedFileInfo
                    encryptedFileInfo.url = contentUri
                    imageMessage.file = encryptedFileInfo
                }

                localMessageRow.event.content = JsonUtils.toJson(imageMessage)
                localMessageRow.event.mSentState = Event.SentState.SENDING
                send(localMessageRow)
            }
        })
    }

    /**
     * Upload a video content
     * @param videoMessage the video
     * @param messageRow the message row
     * @param thumbnailUrl the video thumbnail Url
     * @param thumbnailMimeType the thumbnail mimeType
     */
    fun uploadVideoContent(videoMessage: VideoMessage?, messageRow: MessageRow?, thumbnailUrl: String?, thumbnailMimeType: String?, videoUrl: String, body: String, videoMimeType: String, duration: Long? = null) {
        // Uploads a video in up to two passes. When the message's thumbnail is local content, this
        // call uploads only the thumbnail, and VideoUploadCallback calls back here with the same
        // message and row. The video itself is uploaded on a call where isThumbnailLocalContent
        // reports false.
        var uploadMimeType: String? = ""
        var mediaUrl: String? = ""
        var mediaName = ""
        var stream: InputStream? = null
        var encryptionResult: MXEncryptedAttachments.EncryptionResult? = null

        var videoUri: Uri? = null
        var videoThumbUri: Uri? = null
        try {
            // videoUri is parsed first, so a failure parsing thumbnailUrl still leaves videoUri
            // set; the exception is only logged.
            videoUri = Uri.parse(videoUrl)
            videoThumbUri = Uri.parse(thumbnailUrl)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "uploadVideoContent failed with ${e.localizedMessage}")
        }

        val localVideoMessage: VideoMessage
        // A missing message is built from the video url and body, and fillVideoInfo reads its
        // info, using duration -1 when none was given. A null body then falls back to the video's
        // last path segment. A passed-in message is used as is.
        if (null == videoMessage) {
            localVideoMessage = VideoMessage().apply {
                this.url = videoUrl
                this.body = body
            }
            try {
                Room.fillVideoInfo(mContext, localVideoMessage, videoUri, videoMimeType, videoThumbUri, thumbnailMimeType, duration
                        ?: -1L)
                if (null == localVideoMessage.body) {
                    localVideoMessage.body = videoUri?.lastPathSegment ?: throw NullPointerException()
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "uploadVideoContent : fillVideoInfo failed ${e.localizedMessage}")
            }
        } else {
            localVideoMessage = videoMessage
        }

        // An existing row is reused; otherwise a new one is added and stored. Either way it is
        // marked SENDING.
        val localMessageRow = messageRow ?: addMessageRow(localVideoMessage)

        localMessageRow.event.mSentState = Event.SentState.SENDING

        try {
            // The thumbnail pass streams the thumbnail file with the thumbnail mime type and an
            // empty upload name. The video pass streams the video file, named after the message
            // body. Each pass encrypts under the same room and session condition and returns
            // before uploading if encryption yields null.
            if (localVideoMessage.isThumbnailLocalContent) {
                // upload the local thumbnail
                mediaUrl = thumbnailUrl
                stream = FileInputStream(File(videoThumbUri?.path ?: throw NullPointerException()))
                uploadMimeType = thumbnailMimeType

                if (mRoom.isEncrypted && mSession.isCryptoEnabled) {
                    encryptionResult = MXEncryptedAttachments.encryptAttachment(stream, thumbnailMimeType)
                    stream.close()
                    if (null == encryptionResult) {
                        displayEncryptionAlert()
                        return
                    }
                    stream = encryptionResult.mEncryptedStream
                    uploadMimeType = "application/octet-stream"
                }
            } else {
                // upload the video
                mediaUrl = videoUrl
                stream = FileInputStream(File(videoUri?.path ?: throw NullPointerException()))
                mediaName = localVideoMessage.body!!
                uploadMimeType = videoMimeType

                if (mRoom.isEncrypted && mSession.isCryptoEnabled) {
                    encryptionResult = MXEncryptedAttachments.encryptAttachment(stream, videoMimeType)
                    stream.close()
                    if (null == encryptionResult) {
                        displayEncryptionAlert()
                        return
                    }
                    stream = encryptionResult.mEncryptedStream
                    uploadMimeType = "application/octet-stream"
                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "uploadVideoContent : media parsing failed ${e.localizedMessage}")
        }

        // The pass is identified by comparing the uploaded url with videoUrl. The thumbnail pass
        // sets mediaUrl to thumbnailUrl, so this is false unless both urls are equal. The negated
        // value goes to uploadContent and the plain value to the callback.
        val isVideoContent = TextUtils.equals(mediaUrl, videoUrl)

        mSession.mediasCache.uploadContent(stream, mediaName, uploadMimeType, mediaUrl, getApiPrefix(), Message.MSGTYPE_VIDEO, mRoomId, Gson().toJson(localVideoMessage), !isVideoContent, "", HashMap(),
                VideoUploadCallback(localMessageRow, isVideoContent, videoUrl, videoMimeType, encryptionResult, localVideoMessage, thumbnailUrl, thumbnailMimeType))
    }

    /**
     * Upload a video content
     * @param videoUrl the video URL
     * @param thumbnailUrl the video thumbnail Url
     */
    fun uploadVideoContent(videoUrl: String, thumbnailUrl: String?, body: String, videoMimeType: String, duration: Long) {
        // Entry point for a picked video. Files over 100 * 1024 * 1024 = 104,857,600 bytes get a
        // long toast and are not sent. Without a thumbnail, the video goes out as a plain file
        // message. With one, the thumbnail type is fixed to image/jpeg and the two-pass upload
        // starts with no message or row.
        val sourceUri = Uri.parse(videoUrl)
        val videoFile = File(sourceUri.path)
        if (videoFile.length() > 100 * 1024 * 1024L) {
            Toast.makeText(mContext, "文件超过100M,请重新选择！", Toast.LENGTH_LONG).show()
        } else {
            if (thumbnailUrl == null) {
                uploadFileContent(videoUrl, videoMimeType, body, false)
            } else {
                uploadVideoContent(null, null, thumbnailUrl, "image/jpeg", videoUrl, body, videoMimeType, duration)
            }
        }
    }

    fun getVideoThumbnailUrl(videoUrl: String): String? {
        return try {
            val sourceUri = Uri.parse(videoUrl)
            // Makes a MINI_KIND thumbnail from the video path and returns whatever saveBitmap
            // returns for it; any exception is logged and gives null.
            mMediasCache.saveBitmap(
                    ThumbnailUtils.createVideoThumbnail(
                            sourceUri.path,
                            MediaStore.Images.Thumbnails.MINI_KIND
                    ),
                    null
            )
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getVideoThumbnailUrl failed with ${e.localizedMessage}")
            null
        }

    }

    // Listener for one pass of uploadVideoContent. The row is cleared on the first outcome, so
    // repeated callbacks are ignored; the next pass gets its own callback from the recursive call.
    inner class VideoUploadCallback(private var messageRow: MessageRow?,
                                    private val isVideoContent: Boolean,
                                    private val url: String,
                                    private val videoMimeType: String,
                                    private val encryptionResult: MXEncryptedAttachments.EncryptionResult?,
                                    private val videoMessage: VideoMessage, private val mThumbnailUrl: String?, private val mThumbnailMimeType: String?) : MXMediaUploadListener() {
        override fun onUploadError(uploadId: String?, serverResponseCode: Int, serverErrorMessage: String?) {
            val row = messageRow ?: return
            commonMediaUploadError(serverResponseCode, serverErrorMessage, row)
            mSendingCallback.notifyItemChanged(row)
            messageRow = null
        }

        override fun onUploadComplete(uploadId: String?, contentUri: String?) {
            val row = messageRow ?: return
            messageRow = null

            // Video pass: the content URI is stored the same way as for files, then the content is
            // rewritten, the state set to SENDING and the row sent.
            if (isVideoContent) {
                if (null == encryptionResult) {
                    videoMessage.url = contentUri
                } else {
                    val encryptedFileInfo = encryptionResult.mEncryptedFileInfo
                    encryptedFileInfo.url = contentUri
                    videoMessage.file = encryptedFileInfo
                }

                // send the video
                row.event.content = JsonUtils.toJson(videoMessage)
                row.event.mSentState = Event.SentState.SENDING
                send(row)
            } else {
                // the thumbnail is uploaded, then the video itself
                videoMessage.info?.thumbnail_url = contentUri
                uploadVideoContent(videoMessage, row, mThumbnailUrl, mThumbnailMimeType, url, videoMessage.body ?: "", videoMimeType)
            }
        }
    }

    /**
     * Upload a file content.
     * @param mediaUrl the file url
     * @param mimeType the mime type
     * @param mediaFilename the file name
     */
    fun uploadFileContent(mediaUrl: String, mimeType: String?, mediaFilename: String, isAudioMessage: Boolean = false) {
        // Uploads a local file and sends it as a file message. It becomes an audio message only
        // when the mime type starts with audio/ and isAudioMessage is true. For example,
        // audio/mpeg with false gives a FileMessage, and audio/mpeg with true an AudioMessage.
        var uploadMimeType = mimeType

        var fileUri: Uri? = null
        val mediaMessage = if (mimeType != null && mimeType.startsWith("audio/") && isAudioMessage)
            AudioMessage() else FileMessage()

        mediaMessage.url = mediaUrl
        mediaMessage.body = mediaFilename

        var encryptedFileRetValue: MXEncryptedAttachments.EncryptionResult? = null
        var fileStream: InputStream? = null
        try {
            fileUri = Uri.parse(mediaUrl)

            Room.fillFileInfo(mContext, mediaMessage, fileUri, mimeType)

            // Duration is read for every audio/ mime type, including files sent as a FileMessage.
            if (mimeType != null && mimeType.startsWith("audio/")) {
                val dur = MediaMetaDataUtils.getAudioFileDuration(fileUri.path)
                mediaMessage.info.duration = dur
            }
            // Get the file input stream
            fileStream = FileInputStream(File(fileUri.path))

            // Same encryption rule as for images: a failure shows the alert and returns before the
            // row exists. Other exceptions are only logged, and the row is still created and
            // uploaded.
            if (mRoom.isEncrypted && mSession.isCryptoEnabled) {
                encryptedFileRetValue = MXEncryptedAttachments.encryptAttachment(fileStream, mimeType)
                fileStream.close()

                if (encryptedFileRetValue != null) {
                    fileStream = encryptedFileRetValue.mEncryptedStream
                    uploadMimeType = "application/octet-stream"
                } else {
                    displayEncryptionAlert()
                    return
                }
            }

            if (null == mediaMessage.body) {
                mediaMessage.body = fileUri.lastPathSegment
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "uploadFileContent failed with ${e.localizedMessage}")
        }

        // The row is created after the file is read, and FileUploadCallback sends it once the
        // upload completes.
        val mediaMessageRow = addMessageRow(mediaMessage)
        mediaMessageRow.event.mSentState = Event.SentState.SENDING

        // Finalize file upload
        mSession.mediasCache.uploadContent(fileStream, mediaMessage.body, uploadMimeType, mediaUrl, getApiPrefix(), mediaMessage.msgtype, mRoomId, Gson().toJson(mediaMessage), false, "", HashMap(),
                FileUploadCallback(mediaMessageRow, mediaMessage, mediaUrl, encryptedFileRetValue))
    }

    /**
     * Upload a file content.
     * @param fileUrl the file url
     * @param mimeType the mime type
     * @param fileName the file name
     */
    fun uploadFileContent(fileUrl: String, mimeType: String?, fileName: String) {
        // Fixes isAudioMessage to false for callers that pass three arguments.
        uploadFileContent(fileUrl, mimeType, fileName, false)
    }

    //================================================================================
    // Retry management
    //================================================================================

    /**
     * Resends an event.
     * @param event the event to resend.
     */
    fun resend(event: Event) {
        // Events without an id are ignored.
        if (null == event.eventId) {
            Log.e(LOG_TAG, "resend : got an event with a null eventId")
            return
        }

        // Off the main thread, the call is reposted to the main looper and returns, so the rest
        // always runs on the main thread.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    resend(event)
                }
            })
            return
        }

        // The timestamp is refreshed. Then the old event is deleted from the data handler, its row
        // is removed through the listener, and its relaunch timer entry is dropped.
        event.originServerTs = System.currentTimeMillis()

        mSession.dataHandler.deleteRoomEvent(event)

        val eventId = event.eventId
        mSendingCallback.removeEventById(eventId)
        mPendingRelaunchTimersByEventId.remove(event.eventId)

        // The message is read before the content is cleared and the state change reported; from
        // here on, the message alone drives the resend.
        val message = JsonUtils.toMessage(event.getContent())
        event.content = null

        mSession.dataHandler.onEventSentStateUpdated(event)

        // Local media is uploaded again: an image whose content or thumbnail is local, a file with
        // local content (keeping the audio flag by its type), or a video whose content or
        // thumbnail is local. No row is passed, so each upload creates a new row.
        if (message is ImageMessage) {
            val imageMessage = message
            var isLocalMedia = imageMessage.isLocalContent
            if (!isLocalMedia) {
                isLocalMedia = imageMessage.isThumbnailLocalContent
            }

            if (isLocalMedia) {
                uploadImageContent(imageMessage, null, imageMessage.url!!, imageMessage.body!!, imageMessage.mimeType, imageMessage.hasOriginalImage)
                return
            }
        } else if (message is FileMessage) {
             val mediaMessage = message

            if (mediaMessage.isLocalContent) {
                uploadFileContent(mediaMessage.url!!, mediaMessage.mimeType, message.body!!, message is AudioMessage)
                return
            }
        } else if (message is VideoMessage) {
            val videoMessage = message
            var isLocalContent = videoMessage.isLocalContent

            if (!isLocalContent) {
                isLocalContent = videoMessage.isThumbnailLocalContent
            }

            if (isLocalContent) {
                var thumbnailUrl: String? = null
                var thumbnailMimeType: String? = null

                // A thumbnail already uploaded but never sent is reused through info.thumbnail_url
                // and its mime type.
                val videoInfo = videoMessage.info
                // the thumbnail url could have been defined
                // i.e. uploaded but not sent
                if (null != videoInfo) {
                    thumbnailUrl = videoInfo.thumbnail_url
                    val thumbnailInfo = videoInfo.thumbnail_info
                    if (null != thumbnailInfo) {
                        thumbnailMimeType = thumbnailInfo.mimetype
                    }
                }

                uploadVideoContent(videoMessage,null, thumbnailUrl, thumbnailMimeType, videoMessage.url!!, videoMessage.body!!, videoMessage.info.mimetype, null)
                return
            }
        }

        // Anything else, including media already uploaded, goes through send(Message) and gets a
        // new row and event.
        send(message)
    }

    /**
     * Resend the unsent messages.
     * The undeliverable and unknown devices events are collected and the first one is resent.
     */
    fun resendUnsentMessages() {
        // Same main-thread repost as resend.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    resendUnsentMessages()
                }
            })
            return
        }

        val unsentMessages = unsentMessages

        if (!unsentMessages.isEmpty()) {
            // All unsent events are copied and marked UNSENT, but only the first is resent now.
            // SendEventCallback.onSuccess calls this method again, which re-reads the store, so
            // the rest follow one success at a time. For example, with three unsent events A, B
            // and C, all become UNSENT, A is resent and the list keeps B and C.
            mResendingEventsList = ArrayList(unsentMessages)

            // mark them as unsent
            for (event in mResendingEventsList) {
                event.mSentState = Event.SentState.UNSENT
            }

            val event = mResendingEventsList[0]
            resend(event)
            mResendingEventsList.removeAt(0)
        }
    }

    // Undeliverable events come first, then unknown-device events. A null list is skipped, and an
    // event present in both lists appears twice.
    private val unsentMessages: List<Event>
        get() {
            val unsentList = ArrayList<Event>()

            val dataHandler = mSession.dataHandler
            val undeliverableEvents = dataHandler.store.getUndeliverableEvents(mRoom.roomId)
            val unknownDeviceEvents = dataHandler.store.getUnknownDeviceEvents(mRoom.roomId)

            if (null != undeliverableEvents) {
                unsentList.addAll(undeliverableEvents)
            }

            if (null != unknownDeviceEvents) {
                unsentList.addAll(unknownDeviceEvents)
            }

            return unsentList
        }

    // Every member has a default, so an implementer overrides only the notifications it needs.
    interface MessageSendingListener {
        fun addMessageRow(messageRow: MessageRow) {

        }

        fun notifyItemChanged(messageRow: MessageRow?) {

        }

        fun onEventSendSuccess(event: Event) {

        }

        fun onEventSendFail(event: Event, code: String, error: String) {

        }

        fun removeEventById(eventId: String) {

        }

        /**
         * Both limits are set once by the companion's init from the screen size, when the
         * companion is first used. The session manager's application context must be available by
         * then.
         */
        val maxThumbnailWidth: Int get() {
            return MAX_THUMBNAIL_WIDTH
        }

        val maxThumbnailHeight: Int get() {
            return MAX_THUMBNAIL_HEIGHT
        }

        companion object {

            private var MAX_THUMBNAIL_WIDTH = 0
            private var MAX_THUMBNAIL_HEIGHT = 0

            // defines the thumbnail settings
            init {

                // reduce the height to avoid displaying thumbnail in fullscreen
                val realSize = Point(0, 0)
                ServiceFactory.getInstance().sessionManager.applicationContext.screenSize(realSize)

                // Portrait screens allow 60% of the width and 40% of the height; other screens get
                // the reverse. For example, 1080x2340 gives 648x936 and 2340x1080 gives 936x648.
                // Square screens take the second branch.
                if (realSize.x < realSize.y) {
                    MAX_THUMBNAIL_WIDTH = Math.round(realSize.x * 0.6f)
                    MAX_THUMBNAIL_HEIGHT = Math.round(realSize.y * 0.4f)
                } else {
                    MAX_THUMBNAIL_WIDTH = Math.round(realSize.x * 0.4f)
                    MAX_THUMBNAIL_HEIGHT = Math.round(realSize.y * 0.6f)
                }
            }
        }
    }

    /**
     * Callback of an event sending.
     */
    inner class SendEventCallback(private val event: Event, val apiCallback: ApiCallback<Void>?, private val onMsgSend: (Int) -> Unit, private val messageRow: MessageRow) : ApiCallback<Void> {

        /**
         * When built by send, event and messageRow.event are the same object, so it is deleted
         * from the store and stored again as a live room event. Statistics get 200 for message
         * events, then the listener and apiCallback are told. Finally, resendUnsentMessages starts
         * the next retry.
         */
        override fun onSuccess(info: Void?) {
            Log.d(LOG_TAG, "onSuccess: roomId:${event.roomId}, eventId:${event.eventId}, timestamp: ${System.currentTimeMillis()}")
            mStore.deleteEvent(messageRow.event)
            mStore.storeLiveRoomEvent(event)

            if (event.type == Event.EVENT_TYPE_MESSAGE) {
                onMsgSend.invoke(200)
            }

            mSendingCallback.onEventSendSuccess(event)

            if (apiCallback != null) {
                apiCallback.onSuccess(info)
            }
            resendUnsentMessages()
        }

        /**
         * Every failure marks the event undeliverable directly, reports 500, tells the listener
         * with a key and forwards the error to apiCallback; no retry starts from a failure. The
         * key here is "error", and a null exception reaches the listener as the text null.
         */
        override fun onUnexpectedError(e: java.lang.Exception?) {
            val key = "error"
            event.mSentState = Event.SentState.UNDELIVERABLE
            onMsgSend.invoke(500)

            mSendingCallback.onEventSendFail(event, key, e.toString())

            if (apiCallback != null) {
                apiCallback.onUnexpectedError(e)
            }

        }

        override fun onMatrixError(e: MatrixError) {
            // The key is the server errcode, or MatrixError when that is null.
            val key = e.errcode ?: "MatrixError"
            event.mSentState = Event.SentState.UNDELIVERABLE
            onMsgSend.invoke(500)

            mSendingCallback.onEventSendFail(event, key, e.localizedMessage)

            if (apiCallback != null) {
                apiCallback.onMatrixError(e)
            }
        }

        override fun onNetworkError(e: java.lang.Exception) {
            // Network failures use the key networkError.
            val key = "networkError"
            event.mSentState = Event.SentState.UNDELIVERABLE
            onMsgSend.invoke(500)

            mSendingCallback.onEventSendFail(event, key, e.toString())

            if (apiCallback != null) {
                apiCallback.onNetworkError(e)
            }
        }
    }

    /**
     * Display an alert dialog when the encryption of an attachment fails.
     */
    private fun displayEncryptionAlert() {
        // Shown only when a context exists. Every caller returns right after, so nothing is
        // uploaded or sent for that attachment.
        if (null != mContext) {
            AlertDialog.Builder(mContext)
                    .setMessage("Fail to encrypt?")
                    .setPositiveButton(android.R.string.yes) { _, _ -> }
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
        }
    }

    companion object {
        private const val LOG_TAG = "MessageSendService"
    }
}
