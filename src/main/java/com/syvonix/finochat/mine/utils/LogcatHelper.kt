package com.syvonix.finochat.mine.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Process

import com.syvonix.finochat.model.space.UploadSuccess
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.repository.upload.SharedDataItem

import org.gallarel.androidsdk.rest.model.Event

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records this process's logcat into a file between start and stop, then uploads that file and
 * posts UploadSuccess on RxBus once the upload has finished.
 */
class LogcatHelper private constructor(private val context: Context) {

    private var process: java.lang.Process? = null
    private var logFile: File? = null

    fun start() {
        stop()
        val dir = File(context.cacheDir, "log").apply { mkdirs() }
        val file = File(dir, "logcat_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt")
        logFile = file
        process = ProcessBuilder("logcat", "-v", "time", "--pid=${Process.myPid()}")
            .redirectErrorStream(true)
            .redirectOutput(file)
            .start()
    }

    fun stop() {
        val running = process ?: return
        process = null
        running.destroy()
        val file = logFile ?: return
        val uploader = FileUploader(context)
        uploader.setListener(object : FileUploadListener {
            override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
            }

            override fun onProgressChanged(fileId: String, progress: Int) {
            }

            override fun onStatusChanged(fileId: String, status: Int) {
                // 5: upload succeeded
                if (status == 5) {
                    file.delete()
                    RxBus.post(UploadSuccess())
                }
            }
        })
        uploader.startUpload(arrayListOf(SharedDataItem(Uri.fromFile(file))))
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: LogcatHelper? = null

        fun getInstance(context: Context): LogcatHelper =
            instance ?: synchronized(this) {
                instance ?: LogcatHelper(context.applicationContext).also { instance = it }
            }
    }
}
