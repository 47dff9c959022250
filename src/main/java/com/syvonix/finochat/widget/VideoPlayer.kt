/*
 * Plays a video message in the media viewer. loadVideo looks the source up in the session's media
 * cache and either copies the cached file into the app cache directory and starts playback, or
 * starts a download. For a download it registers a VideoPlayerDownloadListener under the returned
 * download id, and the completion runnable later calls copyVideoToCacheDir. The loading indicator
 * is shown when a download starts and hidden by copyVideoToCacheDir or by the error paths. A
 * current session must exist when the view is constructed.
 */
package com.syvonix.finochat.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.media.AbsVideoPlayer

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.util.Log

/**
 * @property mMediasCache  source缓存管理
 * */
class VideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbsVideoPlayer<MediaViewerData>(context, attrs, defStyleAttr) {

    /**
     * Taken from the current session once and reused by the download listener runnables, which is
     * why it is internal.
     */
    internal val mMediasCache: MXMediasCache

    init {
        // The `!!` throws if no session is active when the view is created.
        mMediasCache = ServiceFactory.getInstance().sessionManager.currentSession!!.mediasCache
    }

    companion object {
        private const val LOG_TAG = "VideoPlayer"
    }

    /**
     *   复制视频文件到缓存目录
     * */
    internal fun copyVideoToCacheDir(file: File?) {

        // A null file means the cache lookup found nothing, so no copy will follow and loading
        // must be hidden here.
        if (file == null) {
            Toast.makeText(context, R.string.fc_get_video_failed, Toast.LENGTH_SHORT).show()
            hideLoading()
            return
        }
        // The extension comes from the source mime type, for example "video/mp4" gives "mp4" and
        // the target ".mp4". A null or unknown type gives no extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(source?.source?.mimeType).let {
            if (it.isNullOrEmpty()) {
                ""
            } else {
                ".$it"
            }
        }
        // Every video of one type shares this file name, so the previous copy is removed before
        // the new one is written.
        val targetFile = File(context.cacheDir, "sliderMedia$extension")
        if (targetFile.exists()) {
            targetFile.delete()
        }
        var fileInputStream: FileInputStream? = null
        var fileOutputStream: FileOutputStream? = null
        try {
            // If the delete above failed, the old file is kept and played without copying.
            if (!targetFile.exists()) {
                targetFile.createNewFile()
                fileInputStream = FileInputStream(file)
                fileOutputStream = FileOutputStream(targetFile)
                // Copies in 10240-byte chunks until read returns -1 at end of stream.
                val buffer = ByteArray(10240)
                var r = fileInputStream.read(buffer)
                while (r != -1) {
                    fileOutputStream.write(buffer, 0, r)
                    r = fileInputStream.read(buffer)
                }
            }
            // Playback starts only after the whole copy finished without an exception.
            setVideoFile(targetFile)
            start()
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "copyVideoToCacheDir : ${ex.message}")
            // Removes a partial copy so it is not left behind after a failure.
            targetFile.delete()
            Toast.makeText(context, R.string.fc_get_video_failed, Toast.LENGTH_SHORT).show()
        } finally {
            try {
                fileInputStream?.close()
                fileOutputStream?.close()
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "copyVideoToCacheDir : ${ex.message}")
            }
            // Runs on success and failure alike, ending the loading state shown by downloadVideo.
            hideLoading()
        }

    }

    override fun downloadVideo() {
        val source = source?.source
        // With no media description there is nothing to fetch, so loading is never shown.
        if (source == null) {
            Toast.makeText(context, R.string.fc_get_video_failed, Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        val url = source.url
        val downloadId = mMediasCache.downloadMedia(context, ServiceFactory.getInstance().sessionManager.currentSession!!.homeServerConfig, url, source.mimeType, source.encryptedFileInfo)
        // A null or empty id means no download was started. Otherwise the listener keeps the url
        // so completion can find the cached file.
        if (downloadId.isNullOrEmpty()) {
            Toast.makeText(context, R.string.fc_get_video_failed, Toast.LENGTH_SHORT).show()
            hideLoading()
        } else {
            mMediasCache.addDownloadListener(downloadId, VideoPlayerDownloadListener(this, url, source))
        }
    }

    override fun loadThumbnail() {
        super.loadThumbnail()
        val source = source?.source ?: return
        // A plain thumbnail is loaded by url, falling back to the video url when no thumbnail url
        // exists. An encrypted one goes through the media cache with its own mime type and
        // encryption info.
        if (source.thumbEncryptedFileInfo == null) {
            if (source.thumbnailUrl.isNullOrEmpty()) {
                ImageLoaders.chatMsgLoader().loadChatPreviewImage(context, source.url, null, ivThumbnail)
            } else {
                ImageLoaders.chatMsgLoader().loadChatPreviewImage(context, source.thumbnailUrl, null, ivThumbnail)
            }
        } else {
            mMediasCache.loadBitmap(ServiceFactory.getInstance().sessionManager.currentSession!!.homeServerConfig, ivThumbnail, source.thumbnailUrl, 0, 1, source.thumbMimeType, source.thumbEncryptedFileInfo)
        }
    }

    /**
     *  加载视频
     * */
    override fun loadVideo() {
        source?.source?.let {
            val file = mMediasCache.mediaCacheFile(it.url, it.mimeType)
            // A null result means this url and mime type are not in the cache.
            if (file == null) {
                //视频文件不存在，需要下载
                downloadVideo()
            } else {
                copyVideoToCacheDir(file)
            }
        }
    }

    override fun onClose() {
        super.onClose()
        //若存在activity，则执行onBackPress
        (context as? Activity)?.onBackPressed()
    }

}
