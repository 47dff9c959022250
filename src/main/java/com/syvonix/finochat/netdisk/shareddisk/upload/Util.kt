/*
 * Provides helpers that act on one shared-disk file: decide whether it may be published, forward
 * it, open a publishing applet with it, or download it into the public Downloads folder. Forward
 * and publish both copy the file's JSON content and set "url" to netdiskId before passing it on.
 * save2Phone chains a download through the current session's media cache, a storage permission
 * check, a copy into Downloads, a media scan and a toast. If setting up any of these actions
 * throws, the function returns and shows nothing.
 */
package com.syvonix.finochat.netdisk.shareddisk.upload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.widget.Toast

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.modules.custom.loadingDialog
import com.syvonix.finochat.modules.custom.toggleVisibility
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.NetDiskApi
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.startApplet

import com.alibaba.android.arouter.launcher.ARouter

import java.net.URLEncoder

import org.json.JSONObject
import org.gallarel.androidsdk.rest.model.message.MediaMessage

/**
 * True only when the type is m.image or m.video, netdiskType is not "1", the business type is not
 * TAMP and the suffix is not gif or bmp. For example, "clip.GIF" gives suffix "gif" and returns
 * false, while a name with no dot gives an empty suffix and is not excluded.
 */
fun canPublishVIew(file: SharedDiskFile):Boolean{
    val fileSuffix = file.fileName.substringAfterLast(".", "").toLowerCase()
    val isGifOrBmp = listOf("gif","bmp").contains(fileSuffix)
    val isImageOrVideo = listOf("m.image","m.video").contains(file.type)
    return isImageOrVideo && file.netdiskType!="1" && ServiceFactory.getInstance().options.swan.businessType!="TAMP" && !isGifOrBmp
}
fun forward(activity: Activity, data: SharedDiskFile){
    try {
        // Parses the stored content, adds or replaces its "url" key with netdiskId, and serialises
        // it again; content that is not valid JSON throws and ends in the catch.
        val content = JSONObject(data.content).put("url",data.netdiskId).toString()
        val forwardContent = ForwardContent(content, "")
        ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(activity,forwardContent)
    }catch (e: Exception){
        return
    }
}
/**
 * This is the same business type test that canPublishVIew applies.
 */
fun isTamp() = ServiceFactory.getInstance().options.swan.businessType=="TAMP"

fun publish(context: Context, file: SharedDiskFile) {
    try {
        val content = JSONObject(file.content).put("url",file.netdiskId).toString()
        // The whole query string is encoded as one value, so its '=' and '&' and the JSON are
        // escaped as well; a missing session puts the text "null" into fcid.
        val params = URLEncoder.encode(StringBuilder().append("fcid=").append(ServiceFactory.getInstance().sessionManager.currentSession?.myUserId).append("&fileContent=").append(content).toString()
            ,"utf-8")
        startApplet(context,"adviser_zone","/pages/tweet/tweet-create",params)
    }catch (e: Exception){
        return
    }

}


fun save2Phone(activity: Activity, data: SharedDiskFile) {
    try {
        val url = NetDiskApi.downloadUrl(data.netdiskId)
        val message = data.message
        // The dialog is shown and hidden by onLoading as the download starts and finishes.
        val loading = activity.loadingDialog("文件下载中...")
        //下载
        val downloadDisposable = ServiceFactory.getInstance().sessionManager.currentSession!!.mediasCache
            .downloadMedia(url, (message as MediaMessage).mimeType)
            .onLoading { loading.toggleVisibility(it) }
            .subscribe({ file ->
                activity.checkPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), {
                        // Copies the downloaded file into the public Downloads folder under the
                        // shared file's name; a null result means the copy failed.
                        val targetFile = FileUtils.saveFileTo(
                            file,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            data.fileName
                        )
                        if (targetFile == null) {
                            Toast.makeText(
                                activity,
                                R.string.save_failed,
                                Toast.LENGTH_SHORT
                            ).show()
                            // Leaves only the permission callback, so no scan and no success toast
                            // follow a failed copy.
                            return@checkPermissions
                        }
                        val path = targetFile.absolutePath

                        // Both the scanner connection and the broadcast below register the new
                        // file so that media apps can find it.
                        MediaScannerConnection.scanFile(
                            activity,
                            arrayOf(path), null
                        ) { scannedPath, uri ->
                            Log.i(
                                "ExternalStorage",
                                "Scanned: $scannedPath,Uri:$uri"
                            )
                        }
                        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        val contentUri = Uri.parse(
                            "file://" + path
                        )
                        mediaScanIntent.data = contentUri
                        activity.sendBroadcast(mediaScanIntent)

                        Toast.makeText(activity, activity.getString(R.string.saved) + "至" + path, Toast.LENGTH_SHORT)
                            .show()
                    })
            },{
                // The download failed, so only the failure toast is shown and nothing is written.
                Toast.makeText(
                    activity,
                    R.string.save_failed,
                    Toast.LENGTH_SHORT
                ).show()
            })
    }catch (e: Exception){
        // A message that is not a MediaMessage, or a missing session, throws here and the save
        // ends with no toast.
        return
    }

}

/**
 * The extension compiles to the same static signature as the top-level function, so it needs a
 * distinct JVM name.
 */
@JvmName("canPublishView")
fun SharedDiskFile.canPublishVIew(): Boolean = canPublishVIew(this)
