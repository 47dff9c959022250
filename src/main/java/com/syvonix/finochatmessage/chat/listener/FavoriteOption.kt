/*
 * Favorites a chat message into the net disk as a message menu option. isEnabled and isTypeSupport
 * decide whether the option is offered. The instance process waits until isSecurityEnabled has a
 * value, then hands the message JSON, media URL, sender and room to the companion process. That
 * method stops with a toast for secret rooms that forbid favoriting or when the security flag is
 * off. In encrypted rooms, media is downloaded, uploaded again through FileUploader, and favorited
 * with the resulting netdisk ID; all other messages are favorited directly with their own URL.
 */
package com.syvonix.finochatmessage.chat.listener

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R
import com.google.gson.JsonElement
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

/**
 * Subscriptions created here are not kept, and this annotation silences the lint warning about
 * discarding subscribe results.
 */
@SuppressLint("CheckResult")
class FavoriteOption(event: Event, message: Message) : SecurityOption(event, message) {

    override val menuId: Int = R.id.favorite

    override fun isEnabled(): Boolean {
        // Both conditions must hold: the license must grant the net disk feature and the app
        // config must allow favorites; if either is false the option is disabled.
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk // 有网盘功能的时候
                && ServiceFactory.getInstance().options.appConfig.chat.favorite //app支持收藏
    }

    /**
     * 支持收藏部分消息类型
     */
    override fun isTypeSupport(type: String): Boolean {
        // Only these msgtypes are whitelisted; any other value, such as "m.notice", returns false.
        return when (type) {
            "m.file", "m.text", "m.alert",
            "m.audio", "m.emote", "m.image",
            "m.video", "m.url", "m.webview",
            "m.location" -> true
            else -> false
        }
    }

    override fun process() {
        // A null value means the security state is not known yet, so the call subscribes and runs
        // process again from the callback instead of continuing.
        if (isSecurityEnabled.value == null) {
            this.isSecurityEnabled.subscribe {
                process()
            }
            return
        }
        // Only MediaMessage carries a URL; text, location and similar messages pass null here.
        val url = (message as? MediaMessage)?.url
        process(
            context,
            message.msgtype,
            message.toJson(), url,
            event.sender,
            room.roomId,
            isSecurityEnabled.value!!
        )
    }

    companion object {

        /**
         * Entry point that needs no option instance; securityEnabled defaults to true, so callers
         * that skip it are not blocked by the security check.
         */
        fun process(
            context: Context,
            type: String,
            content: String,
            url: String?,
            from: String?,
            roomId: String?,
            securityEnabled: Boolean = true
        ) {
            // The non-null assertion throws if no session is active.
            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
            val roomX = session.dataHandler.getRoom(roomId)
            // The secret-room check runs before the securityEnabled check, so a secret room with
            // favorites disabled shows only its own message.
            if (null != roomX && roomX.state.is_secret && !roomX.state.enable_favorite) {
                Toast.makeText(
                    context,
                    SecurityWallReplace.replace(context.getString(R.string.encrypted_group_favourite)),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            if (!securityEnabled) {
                Toast.makeText(
                    context,
                    SecurityWallReplace.replace("此文件是保密墙文件，已设置禁止收藏"),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Only encrypted rooms are re-parsed; a non-media message there skips this block and
            // reaches the direct favorite at the end.
            if (null != roomX && roomX.isEncrypted) {
                val msg = JsonUtils.toMessage(gson.fromJson(content, JsonElement::class.java))
                if (msg is MediaMessage) {
                    Toast.makeText(context, "正在导出加密文件，请稍候...", Toast.LENGTH_SHORT).show()
                    val mediaCache = ServiceFactory.getInstance().sessionManager.currentSession?.mediasCache
                    if (null != mediaCache) {
                        val uri = msg.oUrl
                        val mimeType = msg.mimeType
                        // Only file, image and video messages supply EncryptedFileInfo; other
                        // media types, such as audio, download with null.
                        var encryptedFileInfo: EncryptedFileInfo? = null
                        when (msg) {
                            is FileMessage -> {
                                encryptedFileInfo = msg.file
                            }
                            is ImageMessage -> {
                                encryptedFileInfo = msg.file
                            }
                            is VideoMessage -> {
                                encryptedFileInfo = msg.file
                            }
                        }
                        // A null result from downloadMedia means nothing is subscribed, so neither
                        // a favorite nor a toast follows.
                        mediaCache.downloadMedia(uri, mimeType, encryptedFileInfo)?.subscribe({ file ->
                            Log.d("FavoriteOption", "download success:${file.absolutePath}")
                            val fileUploader = FileUploader(context, roomX)
                            fileUploader.setStoreEvent(false)
                            fileUploader.listener = object : FileUploadListener {
                                override fun onStatusChanged(id: String, uploadStatus: Int) {
                                    Log.d("FavoriteOption", "upload status:$uploadStatus")
                                    // 上传完成后收藏到网盘
                                    if (uploadStatus == 5) {
                                        // The netdisk ID assigned to the uploaded copy replaces
                                        // the message URL in FileReq, while type and content stay
                                        // as the original message.
                                        val uploadFile = fileUploader.uploadFiles[id]!!
                                        NetdiskService.favorite(
                                            context,
                                            FileReq(type, content, uploadFile.netdiskID, from, roomId)
                                        )
                                    }
                                }

                                override fun onProgressChanged(id: String, progress: Int) {
                                }

                                override fun onEventAvailable(event: Event, roomId: ArrayList<String>) {
                                }
                            }
                            fileUploader.startUpload(listOf(
                                SharedDataItem(
                                    uri = Uri.fromFile(file)
                                )
                            ))
                        }, { e ->
                            Log.e("ForwardOption", "download fail", e)
                            // The Toast is posted to the main looper because this error callback
                            // is not guaranteed to run on the UI thread.
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(context, R.string.favorite_failed, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                    // Returning here keeps encrypted media from also being favorited directly with
                    // its encrypted URL.
                    return
                }
            }
            // Unencrypted messages and non-media messages from encrypted rooms are favorited with
            // the URL given by the caller, which may be null.
            NetdiskService.favorite(
                context,
                FileReq(type, content, url, from, roomId)
            )
        }
    }
}
