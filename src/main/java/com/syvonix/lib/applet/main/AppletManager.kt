/*
 * Runs the applet side of the host app as one shared object. startApplet packs the path and query
 * into StartParams and opens the AppSplash0 splash activity, which loads the applet and then its
 * home page. Each home activity reports itself through onAppletStarted and onAppletFinished, so
 * runningApplets tracks open pages and the used-applets table gets a row per start. The host's
 * IAppletHandler, set through setAppletHandler, backs ipcService; until one is set, share and menu
 * requests fail at once.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.FinAppletDao
import com.syvonix.lib.applet.ipc.AppIpcService
import com.syvonix.lib.applet.ipc.AsyncCallbacks
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.storage.dao.DaoHolder
import com.syvonix.lib.applet.utils.StorageUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.lang.ref.WeakReference

/**
 * The applet runtime in the host app: starts applets (splash, then the page), keeps the used applets, the host's
 * handler and extension APIs, and answers the pages' calls to the host (AppIpcService).
 */
internal object AppletManager : IAppletApiManager, IExtensionApiManager {

    /**
     * registerApis only appends, so registering the same API twice keeps both entries.
     */
    val extensionApis = mutableListOf<BaseApi>()

    private var appletHandler: IAppletHandler? = null

    /**
     * Weak references let a finished activity be collected even if onAppletFinished was never
     * called; entries whose activity is gone are dropped by onAppletFinished and skipped via get()
     * elsewhere.
     */
    private val runningApplets = mutableListOf<WeakReference<FinAppHomeActivity>>()

    /**
     * Looked up from DaoHolder on every access; when no session exists this is null and the table
     * reads and writes below are skipped.
     */
    private val finAppletDao: FinAppletDao?
        get() = DaoHolder.getDaoSession()?.finAppletDao

    val ipcService: AppIpcService = object : AppIpcService {
        override fun navigateToApp(appId: String, sequence: Int, startParams: String) {
            val params = AppletServices.gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
            // Uses the most recently started applet's activity. If that last entry has been
            // collected the call does nothing, even when older entries are alive: with [A,
            // B(collected)] nothing starts.
            val context = runningApplets.lastOrNull()?.get() ?: return
            // Null pageURL or launchParams become empty strings, so the new StartParams carries ""
            // rather than null for them.
            startApplet(context, appId, mapOf("path" to params.pageURL.orEmpty(), "query" to params.launchParams.orEmpty()))
        }

        override fun getUserInfo(): Map<*, *>? = appletHandler?.userInfo

        override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, listener: AsyncCallbacks.ShareResultListener) {
            val handler = appletHandler
            if (handler == null) {
                listener.onFailure()
                return
            }
            handler.shareAppMessage(appInfo, bitmap, object : IAppletHandler.IAppletCallback {
                // The listener gets back the same appInfo string it sent, not anything produced by
                // the handler.
                override fun onSuccess() = listener.onSuccess(appInfo)

                override fun onFailure() = listener.onFailure()
            })
        }

        override fun getRegisteredMenuItems(appId: String, listener: AsyncCallbacks.ShareResultListener) {
            val handler = appletHandler
            if (handler == null) {
                listener.onFailure()
                return
            }
            // A null item list from the handler becomes an empty list, so the listener receives
            // "[]" rather than "null".
            listener.onSuccess(AppletServices.gSon.toJson(handler.getRegisteredMoreMenuItems(appId).orEmpty()))
        }

        override fun onRegisteredMoreMenuItemClicked(appId: String, itemId: Int) {
            appletHandler?.onRegisteredMoreMenuItemClicked(appId, itemId)
        }
    }

    override fun startApplet(context: Context, appId: String) {
        startApplet(context, appId, emptyMap())
    }

    override fun startApplet(context: Context, appId: String, extraData: Map<String, String>) {
        // A missing "path" or "query" key gives null here; scene and referrerInfo are null on
        // every start from this method.
        val startParams = FinAppInfo.StartParams(extraData["path"], extraData["query"], null, null)
        val intent = Intent(context, FinAppSplashActivity.AppSplash0::class.java)
            .putExtra("appId", appId)
            .putExtra("startParams", AppletServices.gSon.toJson(startParams))
        // Starting an activity from a non-Activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context starts the splash in its own task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun setAppletHandler(appletHandler: IAppletHandler) {
        this.appletHandler = appletHandler
    }

    fun getAppletHandler(): IAppletHandler? = appletHandler

    override fun registerApis(apis: List<BaseApi>) {
        extensionApis.addAll(apis)
    }

    fun onAppletStarted(activity: FinAppHomeActivity) {
        // Appends without checking for duplicates; the row below records the current time, with a
        // null sequence stored as 0.
        runningApplets.add(WeakReference(activity))
        val info = activity.getAppInfo()
        finAppletDao?.insertOrReplace(FinApplet(info.appId, info.appTitle, info.appAvatar, info.appType,
            info.appDescription, info.appVersion, info.sequence ?: 0, System.currentTimeMillis()))
    }

    fun onAppletFinished(activity: FinAppHomeActivity) {
        // Removes the given activity, compared by identity, together with any entries whose
        // activity has already been collected.
        runningApplets.removeAll { it.get() == null || it.get() === activity }
    }

    override fun finishAllRunningApplets() {
        // Finishes every live activity and then empties the list, so navigateToApp and
        // captureAppletPicture find nothing until another applet starts.
        runningApplets.mapNotNull { it.get() }.forEach { it.finish() }
        runningApplets.clear()
    }

    /**
     * The applets started before, the last used first.
     */
    override fun getUsedApplets(): List<FinApplet> =
        finAppletDao?.loadAll()?.sortedByDescending { it.timeLastUsed } ?: emptyList()

    override fun removeUsedApplet(appId: String) {
        finAppletDao?.deleteByKey(appId)
    }

    /**
     * Forgets the used applets and deletes their packages and files.
     */
    override fun clearApplets() {
        finAppletDao?.deleteAll()
        // The rows are deleted even when no context is known; in that case the applets folder
        // stays on disk.
        val context = DaoHolder.context ?: return
        StorageUtil.getAppletsDir(context).deleteRecursively()
    }

    override fun getAppletTempPath(context: Context, appId: String): String = StorageUtil.getAppletTempPath(context, appId)

    override fun getAppletSourcePath(context: Context, appId: String): String = StorageUtil.getAppletSourcePath(context, appId)

    /**
     * A picture of the running applet's page.
     */
    override fun captureAppletPicture(appId: String): Single<Bitmap> = Single.fromCallable {
        // The last match is the most recently started page of that applet; if none is alive the
        // Single fails with IllegalStateException instead of emitting a bitmap.
        val activity = runningApplets.mapNotNull { it.get() }.lastOrNull { it.getAppInfo().appId == appId }
            ?: throw IllegalStateException("applet $appId is not running")
        // The callable runs on the main thread through subscribeOn, as drawing the WebView
        // requires.
        activity.getDefaultImageProvider().getDefaultImage()
    }.subscribeOn(AndroidSchedulers.mainThread())
}
