/*
 * Downloads a netdisk file attached to a media message into the session's media cache, then saves
 * it to device storage, using the Android Q save path on Q and later. The download runs on the io
 * scheduler. Success saves the file; failure logs the error and shows a toast. A download trace is
 * reported right after subscribing, without waiting for the download to finish.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import android.os.Build
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import java.io.File
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

internal class DownloadMediaAction(private val file: SpaceFile, private val message: Message?, private val activity: Activity, private val roomId: String?) : () -> Unit {
    override fun invoke() {
        val fileUrl = NetDiskApi.downloadUrl(file.netdiskID, file.securityWall?.password, ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.authorization)
        // message must be a MediaMessage; a null or any other message makes this cast throw before
        // the download starts.
        val mimeType = (message as MediaMessage).mimeType
        ServiceFactory.getInstance().sessionManager.currentSession!!.mediasCache.downloadMedia(fileUrl, mimeType)
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<File> { mediaFile ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileSpaceFragment.saveMediaQ(activity, mediaFile, message?.body ?: "", mimeType)
                } else FileSpaceFragment.saveMedia(activity, mediaFile, message?.body ?: "")
            }, Consumer<Throwable> { throwable ->
                Log.e("FileSpaceFragment", "showFileOptionMenu", throwable)
                // Both callbacks run on the io thread, so the toast is posted to the UI thread.
                activity.runOnUiThread { activity.toast(R.string.save_failed) }
            })

        NetdiskService.reportTrace(
            roomId,
            Operation.DOWNLOAD,
            file.netdiskID,
            null
        )
    }
}
