/*
 * Fetches details of the latest base framework package from the API, downloads its archive into
 * local storage when no matching archive exists, and unpacks an archive into the framework
 * directory. updateFramework starts the chain. The API result goes to checkFrameworkUpdate, which
 * checks local archives by name prefix and URL hash and, on a worker thread, calls
 * downloadFramework. Its Boolean outcome decides whether an UnzipTask runs. UnzipTask picks an
 * archive, unzips it, reports to the UnzipCallback and on success stores the FrameworkInfo as JSON
 * in preferences, which getFrameworkInfo reads back. setUnzipCallback must be called before
 * updateFramework, because each task captures the callback when it is created.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.webkit.URLUtil

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.http.addLoggingInterceptor
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.net.ErrorLogger
import com.syvonix.lib.applet.net.Tls12SocketFactory
import com.syvonix.lib.applet.net.api.ApiClient
import com.syvonix.lib.applet.net.config.ApiConfig
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileHashUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.Preference
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jetbrains.anko.doAsync

internal class FrameworkManager {

    private companion object {
        const val TAG = "FrameworkManager"
        const val SET_FRAMEWORK_INFO = "frameworkInfo"
    }

    fun isAvailable(context: Context): Boolean {
        return StorageUtil.isFrameworkExists(context)
    }

    /**
     * Resolved on first use; FinAppClient.application must already be set, or the !! throws.
     */
    private val context: Context by lazy { FinAppClient.application!! }

    /**
     * Built on the first download, with 100-second connect, read and write timeouts. Below
     * Lollipop it tries to install a TLS 1.2 socket factory; if that throws, the error is printed
     * and the default factory is kept.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .apply {
                connectTimeout(100, TimeUnit.SECONDS)
                readTimeout(100, TimeUnit.SECONDS)
                writeTimeout(100, TimeUnit.SECONDS)
            }
            .addLoggingInterceptor()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                builder.sslSocketFactory(Tls12SocketFactory())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        builder.build()
    }

    private var unzipCallback: UnzipCallback? = null

    /**
     * Records a failed framework download with empty applet fields, the URL, the message and the
     * current time.
     */
    private fun trackEvent(url: String, message: String) {
        AppletServices.getEventRecorder().recordAccessException("", "", 0, false, url, message, System.currentTimeMillis())
    }

    fun setUnzipCallback(unzipCallback: UnzipCallback) {
        this.unzipCallback = unzipCallback
    }

    /**
     * An AsyncTask can execute only once, so every call builds a new task. A null frameworkInfo
     * makes the task unzip the first listed archive and save no info.
     */
    private fun unzipFramework(frameworkInfo: FrameworkInfo?) {
        val unzipTask = UnzipTask(frameworkInfo, unzipCallback)
        unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @SuppressLint("CheckResult")
    fun updateFramework(forceUpdate: Boolean) {
        // Used only for error logging; the request itself goes through the API service with a
        // fixed version argument.
        val url = "${ApiConfig.getBaseUrl()}runtime/latest-basic-pack"
        ApiClient.getApiService()
            .getLatestFrameworkInfo(version = "2.8.66")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val frameworkInfo = response.component3()
                // onResult may run on the main thread, for the early exits, or on a worker thread
                // after a download. True unzips the new archive with its info. False unzips only
                // when forced, with null info, so an archive already on disk is reused.
                checkFrameworkUpdate(frameworkInfo) { result ->
                    val info = if (result) frameworkInfo else null
                    if (forceUpdate) {
                        unzipFramework(info)
                    } else {
                        if (result) {
                            unzipFramework(info)
                        }
                    }
                }
            }, { throwable ->
                ErrorLogger.log(url, throwable)
                FinAppTrace.e(TAG, "getLatestFrameworkInfo : ${throwable.localizedMessage}")
                // A forced update still unpacks whatever archive is stored locally when the info
                // request fails.
                if (forceUpdate) {
                    unzipFramework(null)
                }
            })
    }

    /**
     * Reports true only when a new archive has been downloaded. Null info, a blank version or a
     * blank download URL report false at once.
     */
    private fun checkFrameworkUpdate(frameworkInfo: FrameworkInfo?, onResult: (Boolean) -> Unit) {
        FinAppTrace.d(TAG, "checkFrameworkUpdate : $frameworkInfo")
        if (frameworkInfo == null) {
            onResult(false)
            return
        }

        val version = frameworkInfo.version
        if (version.isBlank()) {
            onResult(false)
            return
        }

        var downloadUrl = frameworkInfo.downUrl
        if (downloadUrl.isBlank()) {
            onResult(false)
            return
        }

        // Relative download paths are prefixed with the configured API base URL.
        if (!URLUtil.isNetworkUrl(downloadUrl)) {
            downloadUrl = FinAppClient.finAppConfig?.apiUrl + downloadUrl
        }

        // Listing and hashing files runs off the main thread.
        doAsync {
            // local base framework files
            val archivesPath = StorageUtil.getFrameworkArchivesPath(context)
            val archivesFile = File(archivesPath)
            val archives = archivesFile.listFiles()

            // A download is skipped only when a file both starts with "framework-<version>" and
            // hashes to the same value as the download URL; a name match alone is not enough.
            val downloadUrlHash = FileHashUtils.hashOfUrl(downloadUrl)
            if (archives != null && archives.isNotEmpty()) {
                for (file in archives) {
                    val fileName = file.name
                    val filePath = file.absolutePath
                    val md5 = FileHashUtils.hashOfFile(filePath)
                    if (!TextUtils.isEmpty(fileName)) {
                        if (fileName.startsWith("framework-$version") && md5 == downloadUrlHash) {
                            //local file with the same version
                            FinAppTrace.d(TAG, "A framework with the same version already exists!")
                            onResult(false)
                            return@doAsync
                        }
                    }
                }
            }

            //download the framework when no local file matches
            downloadFramework(downloadUrl, version, frameworkInfo.sequence, archivesPath, object : FinCallback<Map<String, String>> {
                // Runs on the OkHttp callback thread.
                override fun onSuccess(map: Map<String, String>) {
                    FinAppTrace.d(TAG, "downloadFramework onSuccess")
                    // Reported before cleanup, so the unzip task may start while older archives
                    // are still being deleted.
                    onResult(true)
                    //remove old files
                    if (archives != null && archives.isNotEmpty()) {
                        for (file in archives) {
                            val fileName = file.name
                            if (!TextUtils.isEmpty(fileName)) {
                                if (!fileName.startsWith("framework-$version")) {
                                    file.delete()
                                }
                            } else {
                                file.delete()
                            }
                        }
                    }
                }

                override fun onProgress(progress: Int, info: String) {
                }

                override fun onError(code: Int, error: String) {
                    FinAppTrace.e(TAG, "downloadFramework : $code $error")
                    onResult(false)
                }
            })
        }
    }

    /**
     * Error codes: -1 for a blank URL, -2 for a network failure, -3 when the file could not be
     * written, and -4 for a status other than 200.
     */
    private fun downloadFramework(url: String, version: String, sequence: Int, archivesPath: String, callback: FinCallback<Map<String, String>>) {
        if (url.isBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }

        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        val request = requestBuilder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val message = e.message
                callback.onError(-2, message)
                trackEvent(url, message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                //check exist
                val archivesDirPath = StorageUtil.getFrameworkArchivesPath(context)
                val dir = File(archivesDirPath)
                if (!dir.exists()) {
                    try {
                        dir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                var inputStream: InputStream? = null
                var frameworkFile: File? = null
                var fos: FileOutputStream? = null
                // For example, version "2.1" with sequence 5 gives
                // "<archivesPath>/framework-2.1-5.zip".
                val frameworkPath = joinPath(archivesPath, buildFrameworkFileName(version, sequence))
                try {
                    // The body is streamed to disk before the status code is checked, so an error
                    // response is written too and then removed in the non-200 branch.
                    inputStream = response.body()!!.byteStream()
                    val file = File(frameworkPath)
                    fos = FileOutputStream(file)

                    val buf = ByteArray(4096)
                    var read = inputStream.read(buf)
                    while (read >= 0) {
                        fos.write(buf, 0, read)
                        read = inputStream.read(buf)
                    }
                    fos.flush()
                    // Set only after a complete copy. On an IOException the partial file is
                    // deleted and this stays null, which yields error -3.
                    frameworkFile = file
                } catch (e: IOException) {
                    e.printStackTrace()
                    File(frameworkPath).delete()
                } finally {
                    IOUtils.closeQuietly(inputStream, fos)
                }

                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // is treated as an error.
                if (statusCode == 200) {
                    if (frameworkFile == null) {
                        callback.onError(-3, "Framework file is null")
                    } else {
                        callback.onSuccess(hashMapOf("frameworkPath" to frameworkPath))
                    }
                } else {
                    //如果不是200，读取响应的状态信息
                    File(frameworkPath).delete()
                    // Error -4 carries the HTTP reason phrase, or an empty string.
                    val errString = response.message() ?: ""
                    callback.onError(-4, errString)
                    trackEvent(url, errString)
                }
            }
        })
    }

    /**
     * Negative sequences are clamped to 0, so -2 gives "framework-<version>-0.zip". The shown
     * caller always passes a non-null Int, so the null branch is not reached from here.
     */
    private fun buildFrameworkFileName(version: String, sequence: Int?): String {
        val fileName = if (sequence == null) {
            "framework-$version.zip"
        } else {
            "framework-$version-${Math.max(sequence, 0)}.zip"
        }
        return fileName
    }

    private fun joinPath(archivesPath: String, fileName: String): String {
        return "$archivesPath/$fileName"
    }

    /**
     * Reads the JSON that UnzipTask stores under the same key; returns an empty string when
     * nothing has been saved yet.
     */
    fun getFrameworkInfo(context: Context): String? {
        val frameworkInfo by Preference(context, "frameworkInfo", "")
        return frameworkInfo
    }

    /**
     * Runs on the thread-pool executor. doInBackground chooses and extracts the archive, and
     * onPostExecute reports the result on the main thread.
     */
    private class UnzipTask(private val frameworkInfo: FrameworkInfo?, private val unzipCallback: UnzipCallback?) : AsyncTask<String, Void, Boolean>() {

        private val context: Context by lazy { FinAppClient.application!! }

        /**
         * A delegated preference property; assigning it writes to the "frameworkInfo" key.
         */
        private var frameworkInfoPref: String by Preference(FinAppClient.application!!, SET_FRAMEWORK_INFO, "")

        /**
         * Both paths are resolved when the task is constructed, on the calling thread.
         */
        private val frameworkDir = StorageUtil.getFrameworkDir(context).absolutePath
        private val archivesPath = StorageUtil.getFrameworkArchivesPath(context)


        /**
         * Chooses the first archive whose name starts with "framework-<version>". With no version,
         * or no match, it falls back to archives[0], whose position depends on listFiles ordering.
         * An empty or missing folder returns false.
         */
        override fun doInBackground(vararg paths: String): Boolean {
            val archivesFile = File(archivesPath)
            var frameworkFile: File? = null
            if (archivesFile.exists()) {
                val archives = archivesFile.listFiles()
                val version = frameworkInfo?.version
                if (archives != null && archives.isNotEmpty()) {
                    if (version.isNullOrBlank()) {
                        frameworkFile = archives[0]
                    } else {
                        for (file in archives) {
                            if (file.name.startsWith("framework-$version")) {
                                frameworkFile = file
                                break
                            }
                        }
                        if (frameworkFile == null) {
                            frameworkFile = archives[0]
                        }
                    }
                }
            }
            if (frameworkFile == null) {
                return false
            }

            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(frameworkFile)
                FinAppTrace.d(TAG, "unzip start")
                // The unzip result is returned as is. An IOException is logged and turns into
                // false.
                val result = ZipUtils.unzip(fis, frameworkDir)
                FinAppTrace.d(TAG, "unzip end")
                return result
            } catch (e: IOException) {
                FinAppTrace.e(TAG, e.message)
            } finally {
                IOUtils.closeQuietly(fis)
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            onUnzipFinished(result)
        }

        protected fun onUnzipFinished(result: Boolean) {
            FinAppTrace.d(TAG, "unzip task is done: $result")
            if (result) {
                // The callback runs before the info is saved.
                unzipCallback?.onSuccess()
                //save framework info
                frameworkInfo?.let {
                    val frameworkInfoJson = AppletServices.getGSon().toJson(it)
                    saveFrameworkInfo(frameworkInfoJson)
                }
            } else {
                unzipCallback?.onFailure()
            }
        }

        private fun saveFrameworkInfo(frameworkInfoJson: String) {
            this.frameworkInfoPref = frameworkInfoJson
        }
    }

    /**
     * Receives the outcome of each unzip on the main thread.
     */
    interface UnzipCallback {
        fun onFailure()

        fun onSuccess()
    }

}
