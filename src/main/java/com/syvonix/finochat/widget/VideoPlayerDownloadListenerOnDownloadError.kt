/*
 * On failure, converts the JSON error to an error object and shows its message only for supported
 * codes. The loading indicator is hidden in every case.
 */
package com.syvonix.finochat.widget

import android.widget.Toast

import com.google.gson.JsonElement

import org.gallarel.androidsdk.util.JsonUtils

internal class VideoPlayerDownloadListenerOnDownloadError(private val listener: VideoPlayerDownloadListener, private val jsonElement: JsonElement) : Runnable {

    override fun run() {
        val error = JsonUtils.toMatrixError(jsonElement)
        if (error != null && error.isSupportedErrorCode()) {
            Toast.makeText(listener.videoPlayer.context, " " + error.localizedMessage, Toast.LENGTH_LONG).show()
        }
        listener.videoPlayer.hideLoading()
    }

}
