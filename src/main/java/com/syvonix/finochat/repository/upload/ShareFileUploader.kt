/*
 * Uploads content shared into the app (images, videos and other files) to the server through the
 * session's media cache, reports each upload's progress and status to a listener, and, when a room
 * is given, stores and later completes a matching chat event. startUpload(list) sends each item
 * through uploadExtSharedDataItem, which picks a path by MIME type, copies the content into the
 * media cache and hands the cached URL to uploadFile, uploadImageContent or uploadVideoContent.
 * Each of those builds a message, registers an ExtUploadFile in uploadFiles, optionally creates
 * the outgoing event, and starts uploadContent2Share with a listener whose callbacks drive status
 * and progress. On completion the handler moves to the main thread, drops the map entry, swaps the
 * message URL for the server one and notifies onMessageReady and the listener. uploadFiles and
 * UploadTaskManager.goingTaskCount are the state that the callbacks, cancelUpload, delUpload and
 * startUpload(fileId) share.
 */
package com.syvonix.finochat.repository.upload

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.Toast
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.netdisk.shareddisk.upload.ExtSharedDataItem
import com.syvonix.finochat.netdisk.shareddisk.upload.ExtUploadFile
import com.syvonix.finochat.netdisk.shareddisk.upload.UploadTaskManager
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.screenSize
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.listeners.IMXMediaUploadListener
import org.gallarel.androidsdk.listeners.MXMediaUploadListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log

/**
 * With room left null, no event is built or stored and no event is reported to the listener; files
 * are still uploaded and onMessageReady still fires.
 */
class ShareFileUploader(private val context: Context, private val room: Room? = null) {
    companion object {
        private const val TAG = "FileUploader"
    }

    /**
     * Taken from the current session at construction; when there is no session it stays null,
     * every ?. call on it is skipped and no upload is started.
     */
    private val mediasCache: MXMediasCache?
    var uploadFiles: HashMap<String, ExtUploadFile> = HashMap()
    /**
     * Receives progress and status changes keyed by UploadFile.id, and onEventAvailable after a
     * completed upload when a room is set.
     */
    var listener: FileUploadListener? = null
    /**
     * When true, buildEvent stores the outgoing event in the room and commits the store before the
     * upload begins.
     */
    var storeEvent: Boolean = true
    /**
     * Called on the main thread after a successful upload, with the message whose url already
     * holds the server content URI; it runs whether or not a room is set.
     */
    var onMessageReady: ((MediaMessage) -> Unit)? = null
    /**
     * Set once in init from the screen size; for a portrait 1080x1920 screen width is
     * round(1080*0.6)=648 and height round(1920*0.4)=768.
     */
    private var maxThumbnailWidth: Int = 0
    private var maxThumbnailHeight: Int = 0

    /**
     * Gates both event creation before upload and event completion afterwards.
     */
    private val shouldSendMessage: Boolean
        get() = room != null

    init {
        mediasCache = ServiceFactory.getInstance().sessionManager?.currentSession?.mediasCache
        val realSize = Point()
        screenSize(context, realSize)
        // A square screen counts as landscape, since width < height is false.
        val portrait = realSize.x < realSize.y
        maxThumbnailWidth = if (portrait) {
            Math.round(realSize.x * 0.6f)
        } else {
            Math.round(realSize.x * 0.4f)
        }
        maxThumbnailHeight = if (portrait) {
            Math.round(realSize.y * 0.4f)
        } else {
            Math.round(realSize.y * 0.6f)
        }
    }

    /**
     * Returns null without a room; the event wraps the message as it is before upload, so its
     * content still points at the local cached URL until the completion handler calls
     * updateContent.
     */
    private fun buildEvent(message: Message): Event? {
        return if (room == null) null else Event(
            message,
            ServiceFactory.getInstance().sessionManager.currentSession?.myUserId,
            room.roomId
        ).apply {
            if (storeEvent) {
                // save the unsent event in the room
                room.storeOutgoingEvent(this)
                ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.commit()
            }
        }
    }

    /**
     * Marks the event undeliverable and shows a long toast, preferring the server's message over
     * the generic upload-error string.
     */
    @SuppressLint("CheckResult")
    private fun commonMediaUploadError(rspCode: Int, serverErrorMessage: String?, event: Event) {
        event.mSentState = Event.SentState.UNDELIVERABLE
        // The toast is shown in the success callback of the Single passed through asyncIO; a
        // failure there is only logged.
        asyncIO(Single.just(event)).subscribe({
            Toast.makeText(
                context,
                serverErrorMessage ?: context.getString(R.string.file_upload_error),
                Toast.LENGTH_LONG
            ).show()
        }, { throwable ->
            Log.e(TAG, throwable.localizedMessage)
        })
    }

    /**
     * Returns the thumbnail's share of the combined byte size: 0 with no thumbnail URL or a
     * missing thumbnail file, 1 with no video URL or a missing video file, otherwise
     * thumb/(thumb+video); a 100 KB thumbnail and 900 KB video give 0.1.
     */
    private fun getThumbnailFileRatio(thumbnailUrl: String?, videoUrl: String?): Float {
        var ratio = 0f

        if (!thumbnailUrl.isNullOrEmpty()) {

            if (videoUrl.isNullOrEmpty()) {
                ratio = 1f
            } else {
                val thumbnailFile = File(thumbnailUrl)
                val videoFile = File(videoUrl)

                if (thumbnailFile.exists()) {
                    if (!videoFile.exists()) {
                        ratio = 1f
                    } else {
                        val length = thumbnailFile.length() + videoFile.length()
                        ratio = Math.min(1f, thumbnailFile.length().toFloat() / length)
                    }
                }
            }
        }

        return ratio
    }

    /**
     * Takes a MINI_KIND frame from the file at the URI's path and saves it into the media cache;
     * returns the cached URL, or null for an empty input, a null cache or any exception.
     */
    private fun getVideoThumbnailUrl(videoUrl: String?): String? {
        if (videoUrl == null || videoUrl.isEmpty()) {
            return null
        }

        var thumbnailUrl: String? = null
        try {
            val thumbnail = ThumbnailUtils.createVideoThumbnail(Uri.parse(videoUrl).path,
                MediaStore.Images.Thumbnails.MINI_KIND)

            thumbnailUrl = mediasCache?.saveBitmap(thumbnail, null)
        } catch (e: Exception) {
            Log.e(TAG, "getVideoThumbnailUrl failed with " + e.localizedMessage)
        }

        return thumbnailUrl
    }


    private fun onUploadProgressChanged(file: UploadFile, progress: Int) {
        file.progress = progress
        listener?.onProgressChanged(file.id, file.progress)
    }

    /**
     * Because the completion handlers call this before removing the entry, the finished file is
     * still in the list and drops out of the count only through its status 5; cancelUpload removes
     * the entry first, so a cancelled file is not counted.
     */
    private fun onUploadStatusChanged(file: UploadFile, status: Int) {
        file.status = status
        listener?.onStatusChanged(file.id, file.status)
        // count the uploads that have not succeeded yet
        UploadTaskManager.goingTaskCount = getUploadFileList().filter { it.file.status != 5 }.size
    }

    /**
     * Metadata sent with each upload and kept in the ExtUploadFile, so startUpload(fileId) reuses
     * it on a retry; the size is sent as a decimal string.
     */
    private fun params(item: ExtSharedDataItem): HashMap<String, String> =
        HashMap<String, String>().apply {
            put("fileName", item.sharedDataItem.getFileName(context))
            put("fileSize", "${item.sharedDataItem.getFileSize(context)}")
            put("netdiskType", item.netDiskType.type)
            put("group", item.group.id)
            put("groupName", item.group.name)
        }

    /**
     * Forwards to uploadImage with a null name space turned into an empty string; a null imageUrl,
     * as when the cache did not save the content, ends here without an upload.
     */
    private fun resizeImageBeforeUpload(
        filename: String?,
        imageUrl: String?,
        mimeType: String?,
        nameSpace: String?,
        extra: HashMap<String, String>
    ) {
        if (imageUrl == null) return
        uploadImage(imageUrl, filename, mimeType, nameSpace ?: "", extra)
    }

    /**
     * A null or unrecognised MIME type falls through to uploadFile; any exception raised while
     * preparing this item is caught here, so startUpload goes on to the next item.
     */
    private fun uploadExtSharedDataItem(item: ExtSharedDataItem) {
        try {
            val mimeType = item.sharedDataItem.getMimeType(context)

            if (mimeType?.startsWith("image/") == true) {
                uploadImage(item)
            } else if (mimeType?.startsWith("video/") == true) {
                uploadVideo(item)
            } else {
                uploadFile(item)
            }
        } catch (e: Exception) {
        }
    }

    private fun uploadFile(item: ExtSharedDataItem) {
        val mimeType = item.sharedDataItem.getMimeType(context)
        var fileName = item.sharedDataItem.getFileName(context)
        // For example "a&b=c%.pdf" becomes "a_b_c_.pdf"; the same replacement is applied in the
        // image and video paths.
        fileName = fileName.replace("&", "_")
            .replace("=", "_")
            .replace("%", "_")

        val sharedDataItemResource = ResourceUtils.openResource(context, item.sharedDataItem.uri, mimeType)
        // The cached copy's URL is what uploadFile reads from and uses as the upload's id and key.
        val fileUrl = mediasCache?.saveMedia(sharedDataItemResource?.mContentStream, null, mimeType)
        val nameSpace = item.sharedDataItem.nameSpace

        uploadFile(fileName, fileUrl, mimeType, nameSpace = nameSpace ?: "", extra = params(item))
        // Closed only after uploadFile returns; by then uploadFile has opened its own stream on
        // the cached copy.
        sharedDataItemResource?.close()
    }

    private fun uploadImage(item: ExtSharedDataItem) {
        val mimeType = item.sharedDataItem.getMimeType(context)
        val sharedDataItemResource = ResourceUtils.openResource(context, item.sharedDataItem.uri, mimeType)
        val imageUrl = mediasCache?.saveMedia(sharedDataItemResource?.mContentStream, null, mimeType)
        // Closed right after copying, because everything later reads the cached file rather than
        // the shared resource.
        sharedDataItemResource?.close()
        var nameSpace = item.sharedDataItem.nameSpace
        if (nameSpace == null) {
            nameSpace = ""
        }
        var fileName = item.sharedDataItem.getFileName(context)
        fileName = fileName.replace("&", "_")
            .replace("=", "_")
            .replace("%", "_")
        resizeImageBeforeUpload(fileName, imageUrl, mimeType, nameSpace, params(item))
    }

    private fun uploadVideo(item: ExtSharedDataItem) {
        try {
            val mimeType = item.sharedDataItem.getMimeType(context)
            var fileName = item.sharedDataItem.getFileName(context)
            fileName = fileName.replace("&", "_")
                .replace("=", "_")
                .replace("%", "_")

            val sharedDataItemResource = ResourceUtils.openResource(context, item.sharedDataItem.uri, mimeType)
            val videoUrl = mediasCache?.saveMedia(sharedDataItemResource?.mContentStream, null, mimeType)
            val thumbnailUrl = getVideoThumbnailUrl(videoUrl)
            val nameSpace = item.sharedDataItem.nameSpace

            // The not-null assertion holds here because this path is chosen only for a MIME type
            // starting with "video/".
            uploadVideo(fileName, videoUrl, thumbnailUrl, mimeType!!, nameSpace ?: "", params(item))
            sharedDataItemResource?.close()
        } catch (e: Exception) {
        }
    }


    /**
     * Expects url to be a local file URI; if filling file info or opening the file fails, it logs
     * and returns before anything is registered or any event is built.
     */
    fun uploadFile(body: String?, url: String?, mimeType: String?, isEncrypted: Boolean = false, nameSpace: String?, extra: HashMap<String, String>) {
        val uri = Uri.parse(url)
        val path = uri.path
        var stream: InputStream? = null
        val message = FileMessage()
        message.url = url
        message.body = body

        try {
            Room.fillFileInfo(context, message, uri, mimeType)

            // Falls back to the last path segment of the cached URL when the caller gave no body.
            if (null == message.body) {
                message.body = uri.lastPathSegment
            }

            stream = FileInputStream(File(path))
        } catch (e: Exception) {
            Log.e(TAG, "uploadFileContent failed with " + e.localizedMessage)
            stream?.close()
            return
        }
        val uploadFile =
            UploadFile(url ?: "", body ?: "", url ?: "", mimeType ?: "", false, 0, 0)
        // Registered before the upload starts, so cancelUpload and getUploadFileList can see it;
        // an entry with the same id is replaced.
        uploadFiles[uploadFile.id] =
            ExtUploadFile(
                uploadFile,
                extra
            )

        val event = if (shouldSendMessage) buildEvent(message) else null
        event?.mSentState = Event.SentState.SENDING
        val gson = Gson()
        // Serialized to a JSON tree so the isSecretKey flag can be added to what is sent without
        // changing FileMessage.
        val jsonMessage = gson.toJsonTree(message)
        if (isEncrypted) {
            jsonMessage.asJsonObject.addProperty("isSecretKey", true)
        }
        // Callbacks map to statuses as follows: start sets 1, cancel 3, error 4, completion 5; the
        // message JSON and room id go along with the file.
        mediasCache?.uploadContent2Share(stream, body, mimeType, url, RetrofitUtil.PREFIX, message.msgtype,
            room?.roomId, Gson().toJson(jsonMessage), false, nameSpace ?: "", extra,
            object : MXMediaUploadListener() {
                override fun onUploadCancel(uploadId: String?) {
                    onUploadStatusChanged(uploadFile, 3)
                    stream?.close()
                }

                @SuppressLint("CheckResult")
                override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                    // Completion work runs on the main thread through a one-item Observable, so
                    // the listener and onMessageReady are called there.
                    Observable.just(context).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            uploadFile.netdiskID = contentUri
                            onUploadProgressChanged(uploadFile, 100)
                            onUploadStatusChanged(uploadFile, 5)
                            uploadFiles.remove(uploadFile.id)
                            mediasCache!!.saveFileMediaForUrl(contentUri, url, mimeType)
                            Log.d(TAG, "Uploaded to $contentUri")
                            // The event was built with the local URL, so the server URI is set
                            // before the message is handed out and written into the event.
                            message.url = contentUri
                            onMessageReady?.invoke(message)

                            if (shouldSendMessage) {
                                if (event != null) {
                                    // Replaces the event's content with the final message, flushes
                                    // the room's stored events, then reports the event with a
                                    // one-element room id list.
                                    event.updateContent(JsonUtils.toJson(message))
                                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.flushRoomEvents(room?.roomId)
                                    listener?.onEventAvailable(event, arrayListOf(room?.roomId ?: ""))
                                }
                            }
                            stream!!.close()
                        }, { throwable ->
                            Log.e(TAG, throwable.localizedMessage)
                        })
                }

                // The response code stays on the UploadFile; a toast and the undeliverable state
                // appear only when an event exists, that is, when a room was given.
                override fun onUploadError(
                    uploadId: String?,
                    rspCode: Int,
                    serverErrorMessage: String?
                ) {
                    uploadFile.rspCode = rspCode
                    onUploadStatusChanged(uploadFile, 4)
                    stream?.close()
                    if (event != null) {
                        commonMediaUploadError(rspCode, serverErrorMessage, event);
                    }
                }

                override fun onUploadProgress(uploadId: String?, stats: IMXMediaUploadListener.UploadStats?) {
                    super.onUploadProgress(uploadId, stats)
                    // Without stats the last stored progress is reported again.
                    onUploadProgressChanged(uploadFile, stats?.mProgress ?: uploadFile.progress)
                }

                override fun onUploadStart(uploadId: String?) {
                    onUploadStatusChanged(uploadFile, 1)
                }
            })
    }

    private fun uploadImage(url: String?, filename: String?, mimeType: String?, nameSpace: String?, extra: HashMap<String, String>) {
        uploadImageContent(url, filename, mimeType, nameSpace, extra)
    }

    /**
     * Without a thumbnail the video goes through uploadFile as a FileMessage carrying the video
     * MIME type.
     */
    private fun uploadVideo(filename: String?, videoUrl: String?, thumbnailUrl: String?, mimeType: String, nameSpace: String?, extra: HashMap<String, String>) {
        if (null == thumbnailUrl) {
            // no thumbnail: upload the video as a plain file
            uploadFile(filename, videoUrl, mimeType, nameSpace = nameSpace, extra = extra)
        } else {
            // In this path the thumbnail MIME type is fixed to image/jpeg.
            uploadVideo(filename, thumbnailUrl, "image/jpeg", videoUrl, mimeType, nameSpace, extra);
        }
    }

    /**
     * The name space is asserted non-null; the callers in this class pass an empty string rather
     * than null.
     */
    private fun uploadVideo(
            filename: String?,
            thumbnailUrl: String?,
            thumbnailMimeType: String?,
            videoUrl: String?,
            videoMimeType: String?,
            nameSpace: String?,
            extra: HashMap<String, String>
    ) {
        val thumbnailRatio = getThumbnailFileRatio(thumbnailUrl, videoUrl)

        uploadVideoThumbnail(
            filename,
            thumbnailUrl,
            thumbnailMimeType,
            videoUrl,
            videoMimeType,
            thumbnailRatio,
            nameSpace!!,
            extra
        )
    }

    // Checks that the thumbnail is readable, then uploads the video
    private fun uploadVideoThumbnail(
        filename: String?,
        thumbnailUrl: String?,
        thumbnailMimeType: String?,
        videoUrl: String?,
        videoMimeType: String?,
        thumbnailRatio: Float,
        nameSpace: String?,
        extra: HashMap<String, String>
    ) {
        // A parse failure leaves uri null, so the File construction below throws and that catch
        // returns early.
        var uri: Uri?
        try {
            uri = Uri.parse(thumbnailUrl)
        } catch (e: Exception) {
            Log.e(TAG, "uploadVideoContent failed with " + e.localizedMessage)
            uri = null
        }
        val stream: InputStream
        try {
            stream = FileInputStream(File(uri?.path))
        } catch (e: Exception) {
            Log.e(TAG, "uploadVideoContent : media parsing failed " + e.localizedMessage)
            return
        }
        // The stream only proves that the thumbnail file can be opened and is closed at once; the
        // thumbnail path goes on as the local thumbnail URL for the video info.
        stream.close()

        // The video's share of progress: with a thumbnail ratio of 0.1 the factor is 0.9.
        uploadVideoContent(
            filename,
            thumbnailUrl,
            "",
            thumbnailMimeType,
            videoUrl,
            videoMimeType,
            1f - thumbnailRatio,
            nameSpace,

            extra)
    }


    /**
     * Body falls back from the given name to the URL's last path segment and then to "Image";
     * image info is filled only when the message has none yet.
     */
    private fun uploadImageContent(url: String?, body: String?, mimeType: String?, nameSpace: String?, extra: HashMap<String, String>) {
        var stream: InputStream? = null
        val message = ImageMessage()
        message.url = url
        message.body = body

        try {
            val uri = Uri.parse(url)
            val file = File(uri.path)
            stream = FileInputStream(file)

            if (null == message.info) {
                Room.fillImageInfo(context, message, uri, mimeType)
            }
            // True for both a null and an empty body.
            if (message.body?.isEmpty() != false) {
                message.body = uri.lastPathSegment
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadImageContent failed with " + e.message)
            stream?.close()
            return
        }

        if (TextUtils.isEmpty(message.body)) {
            message.body = "Image"
        }
        // An entry already stored under this URL is reused, keeping its extra data and the object
        // the listener already knows; otherwise a new one is registered under its id.
        val uploadFile = uploadFiles[url ?: ""] ?: {
            val uploadFile =
                UploadFile(url ?: "", body ?: "", url ?: "", mimeType ?: "", false, 0, 0)
            val file = ExtUploadFile(
                uploadFile,
                extra
            )
            uploadFiles[file.file.id] =
                file
            file
        }()

        val event = if (shouldSendMessage) buildEvent(message) else null
        event?.mSentState = Event.SentState.SENDING
        // Sent with message type "m.image" and the message's final body as its name.
        mediasCache?.uploadContent2Share(stream, message.body, mimeType, url, RetrofitUtil.PREFIX, "m.image",
            room?.roomId, Gson().toJson(message), false, nameSpace ?: "", extra,
            object : MXMediaUploadListener() {
                override fun onUploadCancel(uploadId: String?) {
                    onUploadStatusChanged(uploadFile.file, 3)
                    stream?.close()
                }

                @SuppressLint("CheckResult")
                override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                    Observable.just(context).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            uploadFile.file.netdiskID = contentUri
                            onUploadProgressChanged(uploadFile.file, 100)
                            onUploadStatusChanged(uploadFile.file, 5)
                            uploadFiles.remove(uploadFile.file.id)
                            mediasCache!!.saveFileMediaForUrl(contentUri, url, mimeType)
                            message.url = contentUri
                            onMessageReady?.invoke(message)

                            if (shouldSendMessage) {
                                if (event != null) {
                                    event.updateContent(JsonUtils.toJson(message))
                                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.flushRoomEvents(room?.roomId)
                                    listener?.onEventAvailable(event, arrayListOf(room?.roomId ?: ""))
                                }
                            }
                            stream!!.close()
                        }, { throwable ->
                            Log.e(TAG, throwable.localizedMessage)
                        })
                }

                override fun onUploadError(uploadId: String?, rspCode: Int, serverErrorMessage: String?) {
                    uploadFile.file.rspCode = rspCode
                    onUploadStatusChanged(uploadFile.file, 4)
                    stream?.close()
                    if (event != null) {
                        commonMediaUploadError(rspCode, serverErrorMessage, event);
                    }
                }

                override fun onUploadProgress(uploadId: String?, stats: IMXMediaUploadListener.UploadStats?) {
                    super.onUploadProgress(uploadId, stats)
                    onUploadProgressChanged(uploadFile.file, stats?.mProgress ?: uploadFile.file.progress)
                }

                override fun onUploadStart(uploadId: String?) {
                    onUploadStatusChanged(uploadFile.file, 1)
                }
            })
    }

    /**
     * thumbnailProgressRatio scales every progress report; the video info is filled from the local
     * thumbnail, while info.thumbnail_url is set from the thumbnailUrl argument.
     */
    private fun uploadVideoContent(body: String?, localThumbnailUrl: String?, thumbnailUrl: String?, thumbnailMimeType: String?,
                                   url: String?, mimeType: String?, thumbnailProgressRatio: Float,
                                   nameSpace: String? = null, extra: HashMap<String, String>) {
        val message = VideoMessage()
        message.body = body
        message.url = url
        val uri: Uri
        val thumbUri: Uri
        try {
            uri = Uri.parse(url)
            thumbUri = Uri.parse(localThumbnailUrl)
            Room.fillVideoInfo(context, message, uri, mimeType, thumbUri, thumbnailMimeType, -1)

            if (null == message.body) {
                message.body = uri.lastPathSegment
            }

            // If fillVideoInfo leaves info null, this line throws and the catch returns before any
            // registration.
            message.info.thumbnail_url = thumbnailUrl
        } catch (e: Exception) {
            Log.e(TAG, "uploadVideoContent failed with " + e.localizedMessage)
            return
        }

        var stream: InputStream? = null
        try {
            stream = FileInputStream(File(uri.path))
        } catch (e: Exception) {
            Log.e(TAG, "uploadVideoContent : media parsing failed " + e.localizedMessage)
            stream?.close()
            return
        }
        // Same reuse rule as for images: an entry stored under the URL is kept, otherwise a new
        // one is registered.
        val uploadFile = uploadFiles[url ?: ""] ?: {
            val uploadFile =
                UploadFile(url ?: "", body ?: "", url ?: "", mimeType ?: "", false, 0, 0)
            val file = ExtUploadFile(
                uploadFile,
                extra
            )
            uploadFiles[file.file.id] = file
            file
        }()
        val event = if (shouldSendMessage) buildEvent(message) else null
        event?.mSentState = Event.SentState.SENDING
        mediasCache?.uploadContent2Share(stream, body, mimeType, url, RetrofitUtil.PREFIX, "m.video",
            room?.roomId, Gson().toJson(message), false, nameSpace ?: "", extra,
            object : MXMediaUploadListener() {
                override fun onUploadCancel(uploadId: String?) {
                    onUploadStatusChanged(uploadFile.file, 3)
                    stream?.close()
                }

                @SuppressLint("CheckResult")
                override fun onUploadComplete(uploadId: String?, contentUri: String?) {
                    Observable.just(context).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The result is applied only when the callback's uploadId equals the
                            // local video URL; otherwise only the stream is closed.
                            if (uploadId == url) {
                                uploadFile.file.netdiskID = contentUri
                                onUploadProgressChanged(uploadFile.file, 100)
                                onUploadStatusChanged(uploadFile.file, 5)
                                uploadFiles.remove(uploadFile.file.id)
                                mediasCache!!.saveFileMediaForUrl(contentUri, url, mimeType)

                                // Set again right before the message is handed out, so it carries
                                // the thumbnailUrl argument.
                                message.info.thumbnail_url = thumbnailUrl
                                message.url = contentUri
                                onMessageReady?.invoke(message)

                                if (shouldSendMessage) {
                                    if (event != null) {
                                        event.updateContent(JsonUtils.toJson(message))
                                        ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.flushRoomEvents(room?.roomId)
                                        listener?.onEventAvailable(event, arrayListOf(room?.roomId ?: ""))
                                    }
                                }
                            }
                            stream!!.close()
                        }, { throwable ->
                            Log.e(TAG, throwable.localizedMessage)
                        })
                        }

                override fun onUploadError(uploadId: String?, rspCode: Int, serverErrorMessage: String?) {
                    uploadFile.file.rspCode = rspCode
                    onUploadStatusChanged(uploadFile.file, 4)
                    stream?.close()
                    if (event != null) {
                        commonMediaUploadError(rspCode, serverErrorMessage, event);
                    }
                }

                override fun onUploadProgress(uploadId: String?, stats: IMXMediaUploadListener.UploadStats?) {
                    // Scaled by the ratio: a reported 80 with factor 0.9 gives 72, so progress
                    // reaches 100 only through the completion handler.
                    onUploadProgressChanged(uploadFile.file, if(stats!=null)(stats.mProgress * thumbnailProgressRatio).toInt(
                    ) else uploadFile.file.progress)
                }

                override fun onUploadStart(uploadId: String?) {
                    onUploadStatusChanged(uploadFile.file, 1)
                }
            })
    }

    /**
     * An unknown id is ignored; otherwise the cache is asked to cancel, the entry is removed and
     * status 3 is reported, with the count recomputed without it.
     */
    fun cancelUpload(fileId: String) {
        val upload = uploadFiles[fileId]?.file
        if (null != upload) {
            mediasCache?.cancelUpload(upload.id)
            uploadFiles.remove(fileId)
            onUploadStatusChanged(upload, 3)
        }
    }

    /**
     * Unlike cancelUpload, the media cache is not asked to stop; only the entry is dropped and
     * status 3 is reported.
     */
    fun delUpload(fileId: String) {
        val upload = uploadFiles[fileId]?.file
        if (null != upload) {
            uploadFiles.remove(fileId)
            onUploadStatusChanged(upload, 3)
        }
    }

    /**
     * Returns a copy, so later changes to the map do not affect the list.
     */
    fun getUploadFileList(): List<ExtUploadFile> {
        return uploadFiles.values.toList()
    }


    /**
     * A null or empty list does nothing; items are processed one after another on the calling
     * thread.
     */
    fun startUpload(extDataItems: ArrayList<ExtSharedDataItem>?) {
        if (extDataItems == null || extDataItems.isEmpty()) {
            return
        }
        for (item in extDataItems) {
            uploadExtSharedDataItem(item)
        }
    }

    /**
     * Retries a tracked upload by id, using its stored name, id, MIME type and extra data; the
     * name space is always empty on this path, and unknown ids are ignored.
     */
    fun startUpload(fileId: String) {
        uploadFiles[fileId]?.let { file ->
            if (file.file.mimeType.startsWith("image/")) {
                resizeImageBeforeUpload(file.file.name, file.file.id, file.file.mimeType, "", file.extra)
            } else if (file.file.mimeType.startsWith("video/")) {
                uploadVideo(file.file.name, file.file.id, file.file.url, file.file.mimeType, "", file.extra)
            } else {
                uploadFile(file.file.name, file.file.id, file.file.mimeType, nameSpace = "", extra = file.extra)
            }
        }
    }
}
