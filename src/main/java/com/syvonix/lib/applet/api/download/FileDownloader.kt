package com.syvonix.lib.applet.api.download

import android.content.Context
import android.text.TextUtils
import com.syvonix.lib.applet.api.AppApiManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletRuntime
import com.syvonix.lib.applet.utils.BitmapFileUtils
import com.syvonix.lib.applet.utils.HttpUtils
import com.syvonix.lib.applet.utils.IOUtils
import org.jetbrains.anko.runOnUiThread
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response

class FileDownloader(private val context: Context, private val mApiListener: AppApiManager) {

    /**
     * Every early return fails the callback on the caller's thread; only network outcomes are
     * posted to the UI thread.
     */
    fun download(param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }

        // A missing checker counts as a rejection, so the download fails.
        val domainChecker = AppletRuntime.SdkVersionUtils.getDomainChecker()
        if (domainChecker == null) {
            callback.onFail()
            return
        }

        if (!domainChecker.checkDownload(url)) {
            callback.onFail()
            return
        }

        val tempPath: String = mApiListener.getAppConfig().getMiniAppTempPath(context)
        if (TextUtils.isEmpty(tempPath)) {
            callback.onFail()
            return
        }

        // The optional header object becomes the request headers; when the field is absent,
        // optJSONObject passes null to toHeaderMap.
        val headers = HttpUtils.toHeaderMap(param.optJSONObject("header"))
        val requestHeaders = Headers.of(headers)
        val request = Request.Builder()
                .headers(requestHeaders)
                .url(url)
                .build()

        val myCallback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    callback.onFail()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                var input: InputStream? = null
                var output: FileOutputStream? = null
                // Write the response body to a temp file named after the request path's suffix
                val destFile = try {
                    val segment = response.request().url().encodedPath()
                    // The name is tmp_ plus the current epoch milliseconds plus whatever suffix
                    // getFileSuffix derives from the encoded path of the final response URL, e.g.
                    // tmp_1000 followed by that suffix.
                    val tmpFileName = "tmp_${System.currentTimeMillis()}${BitmapFileUtils.getFileSuffix(segment)}"
                    val destFile = File(tempPath, tmpFileName)
                    input = response.body()!!.byteStream()
                    output = destFile.outputStream()
                    val buffer = ByteArray(4096)
                    // read returns -1 at end of stream, so the loop copies chunks until then.
                    var len = input.read(buffer)
                    while (len >= 0) {
                        output.write(buffer, 0, len)
                        len = input.read(buffer)
                    }
                    output.flush()
                    destFile
                } catch (e: IOException) {
                    null
                } finally {
                    IOUtils.closeQuietly(input, output)
                }

                val statusCode = response.code()
                val filePath = destFile?.let { "finfile://${it.name}" }
                context.runOnUiThread {
                    if (!filePath.isNullOrBlank()) {
                        val resultObj = JSONObject()
                        try {
                            resultObj.put("statusCode", statusCode)
                            resultObj.put("tempFilePath", filePath)
                            callback.onSuccess(resultObj)
                        } catch (e: JSONException) {
                            FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                            callback.onFail()
                        }
                    } else {
                        callback.onFail()
                    }

                }
            }
        }

        HttpUtils.enqueue(request, myCallback)
    }

}
