package com.syvonix.finochat.repository.upload

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.syvonix.finochat.model.space.UploadFile

import org.gallarel.androidsdk.rest.model.Event

/**
 * Keeps the uploads to the private net disk going while the file space is closed; the file space binds to it
 * to follow them. Starting an upload also starts the service, so that it lives until [stopService] (logout).
 */
class FileUploadService : Service() {

    inner class FileUploadBinder : Binder() {
        fun getService(): FileUploadService = this@FileUploadService
    }

    private val binder = FileUploadBinder()
    private var fileUploadListener: FileUploadListener? = null
    private val uploader: FileUploader by lazy {
        FileUploader(applicationContext).apply {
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

    /** The uploads of this session, newest first. */
    val uploadFiles: List<UploadFile>
        get() = uploader.uploadFileList.reversed()

    override fun onBind(intent: Intent?): IBinder = binder

    fun setFileUploadListener(listener: FileUploadListener?) {
        fileUploadListener = listener
    }

    fun startUpload(context: Context, items: List<SharedDataItem>) {
        context.startService(Intent(context, FileUploadService::class.java))
        uploader.startUpload(items)
    }

    fun startUpload(context: Context, file: UploadFile) {
        context.startService(Intent(context, FileUploadService::class.java))
        uploader.startUpload(file.id)
    }

    fun cancelUpload(context: Context, file: UploadFile) {
        uploader.cancelUpload(file.id)
    }

    companion object {
        fun stopService(context: Context) {
            context.stopService(Intent(context, FileUploadService::class.java))
        }
    }
}
