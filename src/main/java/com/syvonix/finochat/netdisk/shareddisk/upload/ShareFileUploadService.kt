/*
 * Runs shared-disk uploads inside a Service and lets a bound client follow them. All work goes to
 * one lazily created ShareFileUploader, whose listener forwards each progress, status and event
 * callback to whatever FileUploadListener is currently set. A client binds, reaches the service
 * through FileUploadBinder, sets its listener and calls startUpload, cancelUpload or delUpload.
 */
package com.syvonix.finochat.netdisk.shareddisk.upload

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.ShareFileUploader

import org.gallarel.androidsdk.rest.model.Event

/**
 * Keeps the uploads to the shared disk going while the upload list is closed; the list binds to it to follow them.
 */
class ShareFileUploadService : Service() {

    inner class FileUploadBinder : Binder() {
        val serviceShare: ShareFileUploadService
            get() = this@ShareFileUploadService
    }

    private val binder = FileUploadBinder()
    /**
     * May be set to null or replaced at any time; callbacks that arrive while it is null are
     * dropped.
     */
    private var fileUploadListener: FileUploadListener? = null
    /**
     * Created on first use with the application context and kept for the service's lifetime.
     */
    private val uploader: ShareFileUploader by lazy {
        ShareFileUploader(applicationContext).apply {
            listener = object : FileUploadListener {
                override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
                    fileUploadListener?.onEventAvailable(event, roomIds)
                }

                override fun onProgressChanged(fileId: String, progress: Int) {
                    fileUploadListener?.onProgressChanged(fileId, progress)
                }

                override fun onStatusChanged(fileId: String, status: Int) {
                    fileUploadListener?.onStatusChanged(fileId, status)
                }
            }
        }
    }

    val uploadFiles: List<ExtUploadFile>
        get() = uploader.getUploadFileList()

    override fun onBind(intent: Intent?): IBinder = binder

    fun setFileUploadListener(listener: FileUploadListener?) {
        fileUploadListener = listener
    }

    fun startUpload(context: Context, items: List<ExtSharedDataItem>) {
        // startService makes the service started as well as bound, so it keeps running after the
        // client unbinds, until it is stopped.
        context.startService(Intent(context, ShareFileUploadService::class.java))
        uploader.startUpload(ArrayList(items))
    }

    fun startUpload(context: Context, file: UploadFile) {
        context.startService(Intent(context, ShareFileUploadService::class.java))
        uploader.startUpload(file.id)
    }

    fun cancelUpload(context: Context, file: UploadFile) {
        uploader.cancelUpload(file.id)
    }

    fun delUpload(context: Context, file: UploadFile) {
        uploader.delUpload(file.id)
    }
}
