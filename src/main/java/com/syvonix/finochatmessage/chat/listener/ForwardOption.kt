/*
 * Decides whether the forward menu entry applies to a message and, when chosen, forwards the
 * event's content. The instance `process` waits for the security flag inherited from
 * `SecurityOption` and then calls the companion `process`. That function checks the room's
 * forwarding policy and the security flag first. If the target room is missing or unencrypted, it
 * hands the raw JSON to `IForwardManager`. For media in an encrypted room, it downloads the file,
 * re-uploads it into the room through `FileUploader`, and forwards the message the upload
 * produces.
 */
package com.syvonix.finochatmessage.chat.listener

import android.annotation.SuppressLint
import android.net.Uri
import android.widget.Toast
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.google.gson.JsonElement
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

@SuppressLint("CheckResult")
class ForwardOption(event: Event, message: Message) : SecurityOption(event, message) {

    /**
     * Media messages need `event.isSent()`, while other messages skip that test; the app-config
     * `chat.forward` flag must also be true. For example, an unsent image gives false and an
     * unsent text gives true.
     */
    override fun isEnabled(): Boolean {
        return (event.isSent() || message !is MediaMessage) && ServiceFactory.getInstance().options.appConfig.chat.forward
    }

    override val menuId = R.id.forward

    /**
     * Any other msgtype returns false, including the empty string that `MsgOption` passes when
     * msgtype is null.
     */
    override fun isTypeSupport(type: String) = when (type) {
        Message.MSGTYPE_TEXT,
        Message.MSGTYPE_EMOTE,
        "m.alert",
        "m.url",
        Message.MSGTYPE_IMAGE,
        Message.MSGTYPE_FILE,
        Message.MSGTYPE_VIDEO,
        "m.swan.product",
        Message.MSGTYPE_LOCATION,
        "m.combine_forward",
        "fc.applet",
        "m.webview"
        -> true
        else -> false
    }

    override fun process() {
        // With no value yet, `process` re-runs from a subscription once `isSecurityEnabled` emits,
        // so the `!!` below runs only when a value exists.
        if (isSecurityEnabled.value == null) {
            isSecurityEnabled.subscribe { process() }
        } else {
            process(context, event.content.toString(), room.roomId, isSecurityEnabled.value!!)
        }
    }

    companion object {

        /**
         * Because `isEnableEnterpriseNode` defaults to true, callers that omit it skip the second
         * check. The secret-room check runs first, so its toast wins even when the flag is false.
         */
        fun process(context: android.app.Activity, content: String, forwardRoomId: String?, isEnableEnterpriseNode: Boolean = true) {
            // Throws if there is no current session.
            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
            val forwardRoom = session.dataHandler.getRoom(forwardRoomId)
            // A null room skips this check. Only a room that is secret and has `enable_forward`
            // off stops the forward here.
            if (forwardRoom != null
                    && forwardRoom.state.is_secret
                    && !forwardRoom.state.enable_forward) {
                // 该群是保密群，已设置禁止转发
                val toast = Toast.makeText(context, com.syvonix.finochat.utils.SecurityWallReplace.replace("此群是保密群，已设置禁止转发"), Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            if (!isEnableEnterpriseNode) {
                val toast = Toast.makeText(context, com.syvonix.finochat.utils.SecurityWallReplace.replace(context.getString(R.string.secret_wall_file_forward)), Toast.LENGTH_SHORT)
                toast.show()
                return
            }
            // A null room id is sent as the empty string.
            if (forwardRoom == null || !forwardRoom.isEncrypted) {
                ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(context, ForwardContent(content, forwardRoomId
                        ?: ""))
                return
            }
            // The content is parsed back into a `Message` only to tell media apart from other
            // types.
            val message = JsonUtils.toMessage(gson.fromJson(content, JsonElement::class.java))
            if (message is MediaMessage) {
                val toast = Toast.makeText(context, "正在导出加密文件，请稍候...", Toast.LENGTH_SHORT)
                toast.show()
                // If the session or its media cache is missing, the function returns silently
                // after the toast has already shown.
                val mediasCache = ServiceFactory.getInstance().sessionManager.currentSession?.mediasCache
                        ?: return
                val oUrl = message.oUrl
                val mimeType = message.mimeType
                // Only these three subclasses supply a `file` value; any other media message
                // passes null to `downloadMedia`.
                val file = when (message) {
                    is FileMessage -> message.file
                    is ImageMessage -> message.file
                    is VideoMessage -> message.file
                    else -> null
                }
                // If downloadMedia returns null, nothing further happens. A failed download is
                // logged and reported to the user.
                mediasCache.downloadMedia(oUrl, mimeType, file)?.subscribe({
                    Log.d("ForwardOption", "download success:${it.absolutePath}")
                    val uploader = FileUploader(context, forwardRoom)
                    uploader.setStoreEvent(false)
                    uploader.setListener(object : FileUploadListener {
                        override fun onStatusChanged(fileId: String, status: Int) {
                            Log.d("ForwardOption", "upload status:$status")
                        }

                        override fun onProgressChanged(fileId: String, progress: Int) {
                        }

                        override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
                        }

                    })
                    // The message built by the upload, serialised to JSON, becomes the forwarded
                    // content, not the original event content.
                    uploader.setOnMessageReady {
                        ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(context, ForwardContent(it.toJson(), forwardRoomId
                                ?: ""))
                    }
                    // Uploads one item, the downloaded local file as a file Uri.
                    uploader.startUpload(listOf(SharedDataItem(Uri.fromFile(it))))
                }, {
                    Log.e("ForwardOption", "download fail", it)
                    // A `Toast` needs a thread with a looper, so the error toast is posted to the
                    // activity's UI thread.
                    context.runOnUiThread {
                        Toast.makeText(context, "导出加密文件失败，转发未完成", Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(context, ForwardContent(content, forwardRoomId
                        ?: ""))
            }
        }
    }
}
