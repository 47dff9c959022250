package com.syvonix.finochat.widget

import com.google.gson.JsonElement

import com.syvonix.finochat.model.room.MediaViewerData

import org.gallarel.androidsdk.listeners.MXMediaDownloadListener

/**
 * Hands the end of a video's download back to its player, on the main thread.
 */
internal class VideoPlayerDownloadListener(
        val videoPlayer: VideoPlayer,
        val loadingUri: String?,
        val mediaViewerData: MediaViewerData
) : MXMediaDownloadListener() {

    override fun onDownloadComplete(downloadId: String?) {
        videoPlayer.post(VideoPlayerDownloadListenerOnDownloadComplete(this))
    }

    override fun onDownloadError(downloadId: String?, jsonElement: JsonElement) {
        videoPlayer.post(VideoPlayerDownloadListenerOnDownloadError(this, jsonElement))
    }
}
