/*
 * On completion, looks up the cached file by url and mime type and hands it to
 * copyVideoToCacheDir, which also handles null.
 */
package com.syvonix.finochat.widget

internal class VideoPlayerDownloadListenerOnDownloadComplete(private val listener: VideoPlayerDownloadListener) : Runnable {

    override fun run() {
        val file = listener.videoPlayer.mMediasCache.mediaCacheFile(listener.loadingUri, listener.mediaViewerData.mimeType)
        listener.videoPlayer.copyVideoToCacheDir(file)
    }

}
