/*
 * Adds a save action to chat message menus that copies image, video and file attachments into
 * shared storage. The instance process first refuses encrypted rooms, secret rooms and messages
 * whose security state is false. When no security state has arrived yet, it waits on the inherited
 * isSecurityEnabled subject. It then downloads through the listener and hands the cached file to
 * saveMedia. The companion process runs the same checks with a flag from the caller and downloads
 * through the session's media cache. saveMedia writes to a content URI on Android 10 and later,
 * and to the public Downloads folder below that.
 */
package com.syvonix.finochatmessage.chat.listener

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R
import com.trello.rxlifecycle3.LifecycleProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage

@SuppressLint("CheckResult")
class SaveOption(event: Event, private val messageItemListener: MessageItemListener, message: Message) : SecurityOption(event, message) {

    /**
     * Ties this option to the R.id.save menu item.
     */
    override val menuId: Int
        get() = R.id.save

    /**
     * Only image, video and file message types offer saving; every other type returns false.
     */
    override fun isTypeSupport(type: String) = when (type) {
        Message.MSGTYPE_IMAGE, Message.MSGTYPE_VIDEO, Message.MSGTYPE_FILE -> true
        else -> false
    }

    /**
     * Checks run in order and stop at the first refusal, each with a short toast: encrypted room,
     * secret room, unknown security state, then disabled security.
     */
    override fun process() {
        // Throws if there is no current session, because of the non-null assertion.
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        val roomId = event.roomId
        val room = session.dataHandler.getRoom(roomId);
        // room is null when the id is unknown; the safe calls then treat the room as neither
        // encrypted nor secret.
        if (room?.isEncrypted == true) {
            Toast.makeText(context, R.string.fc_e2ee_room_forbid_save, Toast.LENGTH_SHORT).show()
            return;
        }
        if (room?.state?.is_secret == true) {
            Toast.makeText(context, SecurityWallReplace.replace("此群是保密群，禁止保存"), Toast.LENGTH_SHORT).show()
            return
        }
        // A BehaviorSubject's value stays null until its first emission; the subscription below
        // re-enters process for each value emitted after this point.
        if (isSecurityEnabled.value == null) {
            // Security state not known yet: retry once it is emitted
            isSecurityEnabled.subscribe { process() }
            return
        }
        if (!isSecurityEnabled.value!!) {
            Toast.makeText(context, SecurityWallReplace.replace("此文件是保密墙文件，禁止保存"), Toast.LENGTH_SHORT).show()
            return
        }
        if (room?.state?.is_secret == true) {
            Toast.makeText(context, SecurityWallReplace.replace("此群是保密群，禁止保存"), Toast.LENGTH_SHORT).show()
            return
        }
        // The cast assumes a media message; any other Message subtype throws ClassCastException
        // here.
        val mediaMessage = message as MediaMessage
        // Takes the encryption info from the three media subclasses, or null for any other media
        // type, and passes it along with the download.
        val encryptedInfo = when(message){
            is ImageMessage -> message.file
            is VideoMessage -> message.file
            is FileMessage -> message.file
            else -> null
        }
        // With no url, nothing happens and no toast is shown.
        if (mediaMessage.url != null) {
            val url = mediaMessage.url
            // Records a download trace for the room before the fetch starts.
            NetdiskService.reportTrace(roomId, Operation.DOWNLOAD, url, null)
            val single = messageItemListener.downloadMedia(mediaMessage.oUrl, mediaMessage.mimeType, adapter, position, encryptedInfo)
            // The hosting context must be a LifecycleProvider, or this cast throws.
            single.bindToLifecycleSafely(context as LifecycleProvider<*>)
                    .subscribe({
                        // The message body becomes the saved file's name.
                        saveMedia(context, it, message.body, mediaMessage.mimeType)
                    }, {
                        Log.e("SaveOption", "process:", it)
                        Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    })
        }
    }

    companion object {
        /**
         * Entry point for callers that have an Activity and a raw media URL instead of a message
         * item; securityEnabled is passed in, so there is no waiting on a subject.
         */
        fun process(activity: Activity, mediaUrl: String, mimeType: String, filename: String, roomId: String?, securityEnabled: Boolean){
            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
            val room = session.dataHandler.getRoom(roomId)
            if (room?.isEncrypted == true) {
                Toast.makeText(activity, R.string.fc_e2ee_room_forbid_save, Toast.LENGTH_SHORT).show()
                return;
            }
            if (room?.state?.is_secret == true) {
                Toast.makeText(activity, SecurityWallReplace.replace("此群是保密群，禁止保存"), Toast.LENGTH_SHORT).show()
                return
            }
            if (!securityEnabled) {
                Toast.makeText(activity, SecurityWallReplace.replace("此文件是保密墙文件，禁止保存"), Toast.LENGTH_SHORT).show()
                return
            }
            NetdiskService.reportTrace(roomId, Operation.DOWNLOAD, mediaUrl, null)
            // No scheduler or lifecycle binding is set, so callbacks run on whatever thread
            // downloadMedia emits on.
            ServiceFactory.getInstance().sessionManager.currentSession!!
                    .mediasCache
                    .downloadMedia(mediaUrl, mimeType)
                    .subscribe({
                        saveMedia(activity, it, filename, mimeType)
                    }, {
                        // Any download error shows the generic failure toast and is not logged.
                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show()
                    })
        }

        /**
         * On Q and later, the copy runs on the io scheduler and the toast on the main thread;
         * below Q, it runs inside the permission callback.
         */
        fun saveMedia(activity: Activity, cacheFile: File, filename: String, mime: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val context = activity.application
                val fileUri = FileUtils.getUriQ(context, filename, mime)
                Observable.fromCallable {
                    // A null URI and a false result from saveFileQ both give the failure text;
                    // only a thrown exception reaches the error callback.
                    if (fileUri != null && FileUtils.saveFileQ(context, cacheFile, fileUri)) {
                        context.getString(R.string.saved)
                    } else {
                        context.getString(R.string.save_failed)
                    }
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                        }, {
                            Log.e("MessageOptions", "saveMedia", it)
                            Toast.makeText(context, context.getString(R.string.save_failed), Toast.LENGTH_SHORT).show()
                        })
            } else {
                // The save runs only in onSuccess; no denial handler is passed here, so a refused
                // permission shows nothing from this code.
                activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), onSuccess = {
                    val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val saveFile = FileUtils.saveFileTo(cacheFile, folder, filename)
                    if (saveFile == null) {
                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show()
                    } else {
                        val absPath = saveFile.absolutePath
                        // Both the scanner connection and the scan broadcast ask the system to
                        // index the new file so that it appears in media apps.
                        MediaScannerConnection.scanFile(activity, arrayOf(absPath), null, null)
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                .setData(Uri.parse("file://$absPath"))
                        activity.sendBroadcast(intent)

                        // The toast puts the absolute path right after the saved text.
                        Toast.makeText(activity, "${activity.getString(R.string.saved)}至$absPath", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }
}
