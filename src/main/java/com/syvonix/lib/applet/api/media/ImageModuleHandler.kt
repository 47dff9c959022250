package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.common.MediaViewerActivity
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.utils.MediaChooser
import com.syvonix.finochat.widget.FuncType
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.AppApiManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.BitmapFileUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Serves ImageApi: chooseImage picks images from the album or the camera (MediaChooser) and copies
 * them into the applet's temp folder as "finfile://tmp_..." paths; previewImage shows the current
 * image in the media viewer.
 */
class ImageModuleHandler(private val activity: Activity, private val apiManager: AppApiManager) {

    private var mediaChooser: MediaChooser? = null

    /**
     * count defaults to 9; sourceType lists "album" and/or "camera", and with both (or none) the
     * user chooses between them.
     */
    fun chooseImage(param: JSONObject, callback: ICallback) {
        val count = param.optInt("count", 9)
        val sourceType = param.optJSONArray("sourceType")
        val sources = (0 until (sourceType?.length() ?: 0)).map { sourceType!!.optString(it) }
            .filter { it == "album" || it == "camera" }
            .ifEmpty { listOf("album", "camera") }
        val chooser = MediaChooser(activity, count) { items -> copyToTemp(items, callback) }
        mediaChooser = chooser
        if (sources.size == 1) {
            chooser.onFuncClick(if (sources[0] == "camera") FuncType.CAMERA else FuncType.ALBUM)
            return
        }
        AlertDialog.Builder(activity)
            .setItems(arrayOf(activity.getString(R.string.fin_applet_album), activity.getString(R.string.fin_applet_camera))) { _, which ->
                chooser.onFuncClick(if (which == 0) FuncType.ALBUM else FuncType.CAMERA)
            }
            .setNegativeButton(R.string.fin_applet_cancel) { _, _ -> callback.onCancel() }
            .setOnCancelListener { callback.onCancel() }
            .show()
    }

    /**
     * Only the album and camera answers of a chooseImage are handled; anything but OK is a cancel.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        val chooser = mediaChooser ?: return
        if (requestCode != MediaChooser.REQUEST_CODE_ALBUM && requestCode != MediaChooser.REQUEST_CODE_CAMERA) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        chooser.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * urls and current are http(s) URLs or finfile:// paths; without current the first URL is
     * shown.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        var current = param.optString("current")
        if (current.isEmpty()) {
            current = param.optJSONArray("urls")?.optString(0).orEmpty()
        }
        if (current.isEmpty()) {
            callback.onFail()
            return
        }
        if (current.startsWith("finfile://")) {
            val fileName = current.substring("finfile://".length)
            val dir = File(if (fileName.startsWith("store_")) apiManager.appConfig.getStoreDirPath(activity) else apiManager.appConfig.getTempDirPath(activity))
            val file = File(dir, fileName)
            // Names that resolve outside the applet's folder, such as "tmp_/../../x", are refused.
            if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                callback.onFail()
                return
            }
            current = file.absolutePath
        }
        MediaViewerActivity.start(activity, MediaViewerData(current, "m.image", current, null), MediaViewerActivity.VIEW_TYPE_ROOM_AVATAR)
        callback.onSuccess(JSONObject())
    }

    /**
     * Copies off the main thread and answers on it with tempFilePaths and tempFiles (path, size).
     */
    private fun copyToTemp(items: List<SharedDataItem>, callback: ICallback) {
        Thread {
            try {
                val dir = File(apiManager.appConfig.getTempDirPath(activity)).apply { mkdirs() }
                val paths = JSONArray()
                val files = JSONArray()
                items.forEach { item ->
                    val name = "tmp_" + UUID.randomUUID() + BitmapFileUtils.getFileSuffix(item.getFileName(activity))
                    val file = File(dir, name)
                    activity.contentResolver.openInputStream(item.uri)!!.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    paths.put("finfile://$name")
                    files.put(JSONObject().put("path", "finfile://$name").put("size", file.length()))
                }
                val result = JSONObject().put("tempFilePaths", paths).put("tempFiles", files)
                activity.runOnUiThread { callback.onSuccess(result) }
            } catch (e: Exception) {
                FinAppTrace.e("ImageModuleHandler", e)
                activity.runOnUiThread { callback.onFail() }
            }
        }.start()
    }
}
