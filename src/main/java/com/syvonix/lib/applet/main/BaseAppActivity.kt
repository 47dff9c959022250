/*
 * Loads one applet inside an activity and then hands off to its page. The work runs as a chain of
 * callbacks: unpack the base library if needed, fetch the applet's info on an IO thread, download
 * its archive, unzip it on a background thread, and finally call startHomeActivity on the main
 * thread with the info as JSON. Any step that fails ends in onLoadFailed. Subclasses override the
 * open hooks to show the applet's info, its errors and its page.
 */
package com.syvonix.lib.applet.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.download.downloadApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.grayversion.manager.GrayVersionManager
import com.syvonix.lib.applet.net.api.ApiClient
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.widget.LoadingIndicator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.doAsync
import java.io.File

/**
 * An activity of an applet. Started with an "appId" (the splash), it loads the applet: the runtime's base
 * library (FrameworkManager) when there is none yet, the applet's info from the applet server, then its package
 * (downloadApplet), unpacked into the applet's source folder, and opens the applet's page (startHomeActivity).
 */
abstract class BaseAppActivity : AppCompatActivity() {

    var loadingIndicator: LoadingIndicator? = null

    /** The close button is kept on the applet's first page. */
    val enableCloseFinAppOnHome: Boolean = false

    /**
     * Serializes appInfo for startHomeActivity; StartParams is parsed with the runtime's shared
     * AppletServices.gSon instead.
     */
    private val gson = Gson()

    fun getGson(): Gson = gson

    fun getAppConfig(): FinAppConfig? = FinAppClient.finAppConfig

    /** The info of the applet that runs now, null before one is loaded. */
    fun getFinAppInfo(): FinAppInfo? = AppletRuntime.getFinAppInfo()

    /**
     * Runs a call on the runtime's services; the runtime shares the app's process, so the call runs here at once.
     */
    fun invokeService(name: String, call: AppletServices.() -> Unit) {
        FinAppTrace.d("BaseAppActivity", "invokeService $name")
        AppletServices.getInstance().call()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra("appId")
        // A non-null savedInstanceState means the system recreated the activity, so skipping here
        // keeps the load from running a second time.
        if (savedInstanceState == null && appId != null) {
            loadApplet(appId)
        }
    }

    private fun loadApplet(appId: String) {
        val frameworkManager = FrameworkManager()
        // When the base library is already usable, the applet's info is fetched at once; otherwise
        // it is fetched only after the unzip callback reports success.
        if (frameworkManager.isAvailable(this)) {
            loadAppInfo(appId)
            return
        }
        frameworkManager.setUnzipCallback(object : FrameworkManager.UnzipCallback {
            override fun onSuccess() {
                loadAppInfo(appId)
            }

            override fun onFailure() {
                onLoadFailed(appId, "framework unavailable")
            }
        })
        frameworkManager.updateFramework(true)
    }

    @SuppressLint("CheckResult")
    private fun loadAppInfo(appId: String) {
        ApiClient.getApiService().getAppletInfo(appId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val appInfo = response.data
                // A response without data counts as a failure, with its error text, or "" when
                // there is none, as the message.
                if (appInfo == null) {
                    onLoadFailed(appId, response.error.orEmpty())
                } else {
                    // onAppInfoLoaded runs before the download starts, so a subclass sees the info
                    // while the package is still loading.
                    onAppInfoLoaded(appInfo)
                    downloadPackage(appInfo)
                }
            }, { throwable ->
                FinAppTrace.e(TAG, "getAppletInfo : ${throwable.localizedMessage}")
                onLoadFailed(appId, throwable.localizedMessage.orEmpty())
            })
    }

    private fun downloadPackage(appInfo: FinAppInfo) {
        val appId = appInfo.appId
        // An empty downUrl stays empty, and an http or https URL is used as it is; any other value
        // is taken as a path on the applet server. For example, an apiUrl ending in "/api/" and a
        // downUrl of "/files/a.zip" give ".../api/files/a.zip". With no apiUrl, the path is used
        // alone.
        val url = appInfo.downUrl.orEmpty().let {
            if (it.isEmpty() || URLUtil.isNetworkUrl(it)) it else getAppConfig()?.apiUrl.orEmpty().trimEnd('/') + it
        }
        val version = appInfo.appVersion.orEmpty()
        val sequence = appInfo.sequence ?: 0
        downloadApplet(url, appId, version, sequence, false, StorageUtil.getAppletArchivesPath(this, appId),
            object : FinCallback<Map<String, String>> {
                override fun onSuccess(result: Map<String, String>) {
                    // The archive's file path comes under "appPath"; getValue throws if the key is
                    // absent.
                    unzipPackage(appInfo, result.getValue("appPath"))
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "downloadApplet : $code $error")
                    // Wrapped in runOnUiThread so onLoadFailed runs on the main thread whichever
                    // thread reports the error; the applet's title falls back to its id.
                    runOnUiThread { onLoadFailed(appInfo.appTitle ?: appId, error.orEmpty()) }
                }

                override fun onProgress(progress: Int, info: String?) {
                }
            })
    }

    private fun unzipPackage(appInfo: FinAppInfo, archive: String) {
        val sourcePath = StorageUtil.getAppletSourcePath(this, appInfo.appId)
        doAsync {
            val unzipped = try {
                // The old source folder is removed first so that files from an earlier package do
                // not remain beside the new ones.
                File(sourcePath).deleteRecursively()
                // The value ZipUtils.unzip returns is the success flag; an exception from deleting
                // or unzipping also counts as false.
                File(archive).inputStream().use { ZipUtils.unzip(it, sourcePath) }
            } catch (e: Exception) {
                FinAppTrace.e(TAG, e)
                false
            }
            // Back on the main thread, because the hooks and the activity's intent are used from
            // here on.
            runOnUiThread {
                if (!unzipped) {
                    onLoadFailed(appInfo.appTitle ?: appInfo.appId, "unzip failed")
                    return@runOnUiThread
                }
                appInfo.appPath = sourcePath
                // Parses the JSON that startApplet put in the intent; a missing extra makes
                // startParams null, because Gson returns null for null input.
                appInfo.startParams = AppletServices.gSon.fromJson(intent.getStringExtra("startParams"), FinAppInfo.StartParams::class.java)
                // When no handler is set, null is passed as the gray-version info.
                GrayVersionManager.setGrayVersionInfo(AppletManager.getAppletHandler()?.getGrayAppletVersionConfigs(appInfo.appId))
                // The applet's full info, now including appPath and startParams, goes to the page
                // as JSON; false is passed for openNewVersionFinApp.
                startHomeActivity(gson.toJson(appInfo), false)
            }
        }
    }

    /**
     * A no-op by default; it runs on the main thread with info whose data was non-null.
     */
    open fun onAppInfoLoaded(appInfo: FinAppInfo?) {
    }

    /**
     * By default this only logs; title is the applet's title or id, and message may be empty.
     */
    open fun onLoadFailed(title: String, message: String) {
        FinAppTrace.e(TAG, "load failed : $title $message")
    }

    /**
     * A no-op by default, so a subclass must override it for the applet's page to open.
     */
    open fun startHomeActivity(appInfo: String, openNewVersionFinApp: Boolean) {
    }

    companion object {
        private const val TAG = "BaseAppActivity"
    }
}
