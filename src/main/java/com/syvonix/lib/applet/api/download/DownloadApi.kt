/*
 * Exposes one event, downloadFile, and hands it to a FileDownloader built once per instance; any
 * other event name fails the callback at once.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import com.syvonix.lib.applet.api.AppApiManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadApi(context: Context?, apiListener: AppApiManager) : BaseApi(context) {

    private val downloader = FileDownloader(context!!, apiListener)

    override fun apis(): Array<String> {
        return arrayOf(
                "downloadFile"
        )
    }

    /**
     * The callback may fail synchronously on a validation error, or be answered later on the UI
     * thread once the network call ends.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> startDownload(param, callback)
            else -> callback.onFail()
        }
    }

    private fun startDownload(param: JSONObject, callback: ICallback) {
        downloader.download(param, callback)
    }
}
