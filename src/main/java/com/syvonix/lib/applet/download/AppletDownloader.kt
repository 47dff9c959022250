/*
 * Downloads an applet zip over HTTP with one shared OkHttp client, saves it under the given
 * archive directory, and reports the saved path or an error code through a FinCallback.
 * downloadApplet rejects a blank url, queues the request, and in onResponse streams the body to a
 * file named from the applet id, version and version id. Success and the -3 case are posted to the
 * main thread. Non-200 responses and transport failures are reported with their message and also
 * recorded through trackDownload.
 */
package com.syvonix.lib.applet.download

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.http.addLoggingInterceptor
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.net.Tls12SocketFactory
import com.syvonix.lib.applet.utils.IOUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

/**
 * Bound to the main looper, so callbacks posted here run on the UI thread.
 */
private val mainHandler: Handler = Handler(Looper.getMainLooper())

/**
 * Built lazily on the first download and then shared by every call, with 100-second connect, read
 * and write timeouts. Below Lollipop a TLS 1.2 socket factory is installed. If that throws, the
 * stack trace is printed and the client is built with the default factory.
 */
private val client: OkHttpClient by lazy {
    val builder = OkHttpClient.Builder().apply {
        connectTimeout(100, TimeUnit.SECONDS)
        readTimeout(100, TimeUnit.SECONDS)
        writeTimeout(100, TimeUnit.SECONDS)
    }.addLoggingInterceptor()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        try {
            builder.sslSocketFactory(Tls12SocketFactory())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    builder.build()
}

/**
 * A negative version id is clamped to zero. For example, ("app1", "1.0.2", -5) gives
 * "app1-1.0.2-0.zip".
 */
private fun buildArchiveName(appletId: String, version: String, versionId: Int): String {
    return "${appletId}-${version}-${maxOf(versionId, 0)}.zip"
}

/**
 * Only one trailing slash is removed, so "/data/" and "/data" both give "/data/x.zip".
 */
private fun joinPath(parent: String, child: String): String {
    return parent.removeSuffix("/") + "/" + child
}

private fun trackDownload(
    appletId: String,
    version: String,
    versionId: Int,
    isPreview: Boolean,
    url: String?,
    errorMsg: String,
) {
    // The failure is stamped with the current wall-clock time in milliseconds.
    AppletServices.getInstance().recordDownloadFailure(appletId, version, versionId, isPreview, url, errorMsg, System.currentTimeMillis())
}

fun downloadApplet(
    url: String,
    appletId: String,
    appletVersion: String,
    versionId: Int,
    isPreview: Boolean,
    archivePath: String,
    callback: FinCallback<Map<String, String>>,
) {
    // A blank url fails at once with code -1 on the caller's thread, and no request is sent.
    if (url.isBlank()) {
        callback.onError(-1, "Url is blank")
        return
    }
    val request = Request.Builder().run {
        url(url)
        build()
    }
    client.newCall(request)
        .enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                var file: File? = null
                val archiveDir = File(archivePath)
                    // A failed mkdirs does not stop the download here. Opening the output stream
                    // later then throws an IOException, which is caught below.
                    if (!archiveDir.exists()) {
                        try {
                            archiveDir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                val folderPath = joinPath(archivePath, buildArchiveName(appletId, appletVersion, versionId))
                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null
                try {
                    inputStream = response.body()!!.byteStream()
                    file = File(folderPath)
                    // A non-200 status throws before the output file is opened, so nothing is
                    // written for such a response.
                    if (response.code() != HttpURLConnection.HTTP_OK) throw IOException("Status ${response.code()}")
                    outputStream = FileOutputStream(file)
                    val buf = ByteArray(4096)
                    var len = inputStream.read(buf)
                    // read returns -1 at end of stream, and that ends the copy loop.
                    while (len >= 0) {
                        outputStream.write(buf, 0, len)
                        len = inputStream.read(buf)
                    }
                    outputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Clearing the file marks the copy as failed, so a 200 response whose write
                    // failed reports -3 rather than success.
                    file = null
                } finally {
                    // Both streams are closed whether or not the copy succeeded.
                    IOUtils.closeQuietly(inputStream, outputStream)
                }
                val errorMsg: String
                val rspCode = response.code()
                FinAppTrace.d("FinAppDownloader", "statusCode : $rspCode")
                if (rspCode == HttpURLConnection.HTTP_OK) {
                    mainHandler.post {
                        if (file == null) {
                            callback.onError(-3, "Applet file is null")
                        } else {
                            callback.onSuccess(mapOf("appPath" to folderPath))
                        }
                    }
                } else {
                    // Non-200 responses report code -4 with the HTTP reason phrase, or an empty
                    // string when there is none.
                    errorMsg = response.message() ?: ""
                    callback.onError(-4, errorMsg)
                    trackDownload(appletId, appletVersion, versionId, isPreview, url, errorMsg)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val errorMsg = e.message
                // A transport failure reports code -2 with the exception message, which may be
                // null.
                callback.onError(-2, errorMsg)
                trackDownload(appletId, appletVersion, versionId, isPreview, url, errorMsg ?: "")
            }
        })
}
