/*
 * Extension functions that fetch Matrix media from the media cache or server and upload shared
 * files, exposing both as RxJava streams. The progress variants emit one result per progress step,
 * and the plain variants wait for the emission that carries the final file or message. Downloads
 * read the cache first and only call the network when no cached file exists. Uploads create a new
 * FileUploader for each subscription and end the stream when that uploader reports a ready
 * message.
 */
package com.syvonix.finochat.repository.matrix

import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.repository.model.ProgressResult
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.Observable
import io.reactivex.Single
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import com.google.gson.JsonElement
import java.io.File

fun MXMediasCache.downloadMedia(mediaUrl: String, mimeType: String, info: EncryptedFileInfo? = null): Single<File> {
    // Drops intermediate progress emissions and returns the first file-bearing result; if the
    // stream errors first, the Single fails with that error.
    return downloadMediaWithProgress(mediaUrl, mimeType, null, info).filter { it.isComplete }.map { it.data!! }.firstOrError()
}

fun MXMediasCache.downloadMediaWithProgress(mediaUrl: String, mimeType: String?, password: String? = null, info: EncryptedFileInfo? = null): Observable<ProgressResult<File>> {
    // For image MIME types the "origin" compression variant is tried first, falling back to the
    // plain cache entry. For example, "image/png" checks both, while "video/mp4" or a null type
    // checks only the plain entry.
    var file = if (mimeType?.startsWith("image/") == true) {
        mediaCacheFileByCompressionType(mediaUrl, "origin", mimeType) ?: mediaCacheFile(mediaUrl, mimeType)
    } else {
        mediaCacheFile(mediaUrl, mimeType)
    }
    return if (file != null) {
        // A cache hit emits a single 100% result and never touches the network or the session.
        Observable.just<ProgressResult<File>>(ProgressResult(100, file))
    } else {
        Observable.create { e ->
            var params = mutableMapOf<String, Any>()
            // The password goes into the download parameters only when one was given.
            password?.let {
                params["password"] = it
            }
            // A missing current session makes the non-null assertion throw inside create, and
            // RxJava delivers that to the subscriber as an error.
            var downloadId = ServiceFactory.getInstance().sessionManager.applicationContext.let {
                downloadMedia(it,
                        ServiceFactory.getInstance().sessionManager.currentSession!!.homeServerConfig,
                        mediaUrl, params, mimeType, info, null)
            }
            if (downloadId != null) {
                addDownloadListener(downloadId, object : MXMediaDownloadListener() {
                    override fun onDownloadComplete(downloadId: String?) {
                        // On completion the file is looked up again with the plain cache lookup,
                        // not the origin variant.
                        e.onNext(ProgressResult(100, mediaCacheFile(mediaUrl, mimeType)))
                    }

                    override fun onDownloadError(downloadId: String?, jsonElement: JsonElement?) {
                        jsonElement?.apply {
                            // A JSON error body is wrapped in MatrixException, and anything else
                            // becomes a plain exception. tryOnError avoids routing the error to
                            // the global handler if the subscriber has already disposed.
                            e.tryOnError(MatrixException(this, "download error"))
                        } ?: e.tryOnError(Exception("download error"))
                    }

                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats) {
                        // Progress emissions carry no file, so only the completion result has
                        // data.
                        e.onNext(ProgressResult(stats.mProgress, null))
                    }
                })
            } else {
                e.tryOnError(Exception("can't download"))
            }
        }
    }
}

fun uploadFile(item: SharedDataItem): Single<MediaMessage> {
    // Completes with the first emission whose third element, the sent message, is non-null.
    return uploadFileWithProgress(item).filter { it.third != null }.map { it.third!! }.firstOrError()
}

fun uploadFileWithProgress(item: SharedDataItem): Observable<Triple<UploadFile?, Int, MediaMessage?>> {
    return Observable.create { emitter ->
        val uploader = FileUploader(ServiceFactory.getInstance().sessionManager.applicationContext)
        uploader.listener = object : FileUploadListener {
            override fun onProgressChanged(fileId: String, percentageProgress: Int) {
                // Disposal is only noticed on the next progress callback, which then cancels that
                // file's upload.
                if (emitter.isDisposed) {
                    uploader.cancelUpload(fileId)
                }
                emitter.onNext(Triple(null, percentageProgress, null))
            }

            override fun onStatusChanged(fileId: String, uploadStatus: Int) {
                Log.d("uploadFile", "upload status:$uploadStatus")
                val file = uploader.uploadFiles[fileId]
                // Progress falls back to 0 when the file id is not in the uploader's map.
                emitter.onNext(Triple(file, file?.progress ?: 0, null))
                // status 4 marks a failed upload
                if (uploadStatus == 4) {
                    // The error message is the file's response code as text, or "null" when the
                    // file is unknown.
                    emitter.onError(Exception(file?.rspCode.toString()))
                }
            }


            override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
            }

        }
        // The ready message is emitted at 100% and ends the stream.
        uploader.onMessageReady = {
            emitter.onNext(Triple(null, 100, it))
            emitter.onComplete()
        }
        // Listeners are attached before the upload starts, so no early callback is lost.
        uploader.startUpload(arrayListOf(item))
    }
}
