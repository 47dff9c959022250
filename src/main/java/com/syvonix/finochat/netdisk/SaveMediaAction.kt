/*
 * Copies a file into the public Downloads directory under the given name and tells the user where
 * it was saved. If FileUtils.saveFileTo returns null, only a failure toast is shown and nothing is
 * scanned.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.Log
import org.jetbrains.anko.toast
import java.io.File

internal class SaveMediaAction(private val file: File, private val filename: String, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        val savedFile = FileUtils.saveFileTo(file, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)

        if (savedFile == null) {
            activity.runOnUiThread {
                activity.toast(R.string.save_failed)
            }
            return
        }

        val absoluteFile = savedFile.absolutePath
        MediaScannerConnection.scanFile(
            activity, arrayOf(absoluteFile), null
        ) { path, uri ->
            Log.i("ExternalStorage", "Scanned: $path,Uri:$uri")
        }
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = Uri.parse("file://$absoluteFile")
        }
        activity.sendBroadcast(intent)

        // Toasts go through runOnUiThread so invoke can be called from a background thread.
        activity.runOnUiThread {
            activity.toast("${activity.getString(R.string.saved)}至$absoluteFile")
        }
    }
}
