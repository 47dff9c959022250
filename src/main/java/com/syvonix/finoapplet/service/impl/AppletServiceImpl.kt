/*
 * Bridges the applet SDK client and the REST calls for a user's collected applets behind
 * AppletService. init must run before initFinApplet, which hands mContext to the extension modules
 * and the applet handler and assigns mopApi for the list, collect and search calls. myAppletCache
 * is shared state: getMyApplets replaces it, cancelAddToMyApplet removes from it, clearApplets
 * empties it, and isMyApplet reads it without a network call. Every method that needs a user id
 * reads the current session with !!, so it throws when no session exists.
 */
package com.syvonix.finoapplet.service.impl

import android.app.Application
import android.content.Context
import android.view.ViewGroup

import com.syvonix.finoapplet.appletapi.FinChatModule
import com.syvonix.finoapplet.appletapi.ShareModule
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finoapplet.model.InstallAppReq
import com.syvonix.finoapplet.model.UninstallAppReq
import com.syvonix.finoapplet.rest.appletApi
import com.syvonix.finoapplet.rest.mopApi
import com.syvonix.finoapplet.rest.colletReq
import com.syvonix.finoapplet.rest.createApi
import com.syvonix.finoapplet.tool.myAppletCache
import com.syvonix.finoapplet.view.AppsDrawerView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

import androidx.drawerlayout.widget.DrawerLayout

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AppletServiceImpl : AppletService {
    /**
     * Resolved from FinAppClient on first use, not when this object is built.
     */
    private val appletApiManager:IAppletApiManager by lazy {
        FinAppClient.appletApiManager
    }

    private val extensionApiManager:IExtensionApiManager by lazy {
        FinAppClient.extensionApiManager
    }

    /**
     * Set only by init; reading it in initFinApplet before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mContext: Context

    companion object{
        const val TAG = "AppletServiceImpl"
    }

    override fun init(context: Context) {
        this.mContext = context
    }

    override fun initFinApplet(application: Application,
                               debug: Boolean,
                               loadJWT: Boolean) {
        // Keys and endpoints come from the ServiceFactory options; only the debug and JWT flags
        // come from the caller.
        val appletClientConfig = FinAppConfig.Builder()
            .setAppKey(ServiceFactory.getInstance().options.appletAppKey)
            .setAppSecret(ServiceFactory.getInstance().options.appletAppSecret)
            .setApiUrl(ServiceFactory.getInstance().options.appletApiURL)
            .setApiPrefix(ServiceFactory.getInstance().options.appletApiPrefix)
            .setDebugMode(debug)
            .setGlideWithJWT(loadJWT)
            .build()
        // All three callbacks are empty, so init results are not reported, and the registration
        // below runs as soon as this call returns.
        FinAppClient.init(application, appletClientConfig, object : FinCallback<Any> {
            override fun onSuccess(ret: Any?) {

            }

            override fun onError(code: Int, s: String?) {

            }

            override fun onProgress(code: Int, s: String?) {

            }

        })


        // Both modules get the context stored by init.
        extensionApiManager.registerApis(listOf(
            FinChatModule(mContext),
            ShareModule(mContext)
        ))
        appletApiManager.setAppletHandler(
            com.syvonix.finoapplet.service.impl.AppletHandler(
                mContext
            )
        )

        // The mop-based methods below call through mopApi, which is assigned here.
        mopApi = createApi()

    }

    override fun finishAllRunningApplets() {
        appletApiManager.finishAllRunningApplets()
    }

    /**
     * Converts SDK records to the service's Applet type; a null description becomes an empty
     * string.
     */
    override fun getUsedApplets(): List<com.syvonix.finoapplet.finoappletapi.Applet> {
        return appletApiManager.usedApplets.map {
            com.syvonix.finoapplet.finoappletapi.Applet(
                it.id,
                it.name,
                it.icon,
                it.type,
                it.description ?: "",
                it.version,
                it.sequence,
                it.timeLastUsed)
        }
    }

    override fun removeUsedApplet(appId: String) {
        appletApiManager.removeUsedApplet(appId)
    }

    override fun clearApplets() {
        // The local collection cache is emptied as well as the SDK's applet records.
        myAppletCache = emptyList()
        appletApiManager.clearApplets()
    }

    override fun isMyApplet(appId: String): Single<Boolean> {
        // Answers only from the cache, so it returns false until getMyApplets has succeeded at
        // least once.
        return Single.just(myAppletCache.firstOrNull { it.appId == appId } != null)
    }

    override fun getMyApplets(): Single<List<com.syvonix.finoapplet.finoappletapi.Applet>> {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        // The !! throws NullPointerException when this method is called, before any Single exists,
        // if no session is active.
        val userId = currentSession!!.myUserId
        return mopApi.getMyApplet(userId)
            .map {
                // Replaces the cache on each successful fetch, as a side effect inside map.
                myAppletCache = it.data.list
                it.data.list
            }
            .subscribeOn(Schedulers.io())
    }

    override fun addToMyApplets(appletId: String): Completable {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        val userId = currentSession!!.myUserId
        // The refresh in doOnSuccess is a separate subscription whose errors are dropped; the
        // returned Completable finishes without waiting for it.
        return mopApi.collectApplet(colletReq(userId, appletId))
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Reload the list so the cached applets include the new one
                getMyApplets().subscribe({}, {})
            }.toCompletable()
    }

    override fun installApp(appId: String): Completable {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        val userId = currentSession!!.myUserId
        // Unlike the mop calls, no subscribeOn is set here, so the caller picks the scheduler.
        return appletApi.installFinStoreApp(InstallAppReq(appId, userId))
            .toCompletable()
    }

    override fun uninstallApp(appId: String): Completable {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        val userId = currentSession!!.myUserId
        return appletApi.uninstallFinStoreApp(UninstallAppReq(appId, userId))
    }

    override fun cancelAddToMyApplet(appId: String): Completable {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        val userId = currentSession!!.myUserId
        return mopApi.uncollectApplet(colletReq(userId, appId))
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                // Works on a copy and removes every entry with this appId, duplicates included,
                // then reassigns the cache.
                myAppletCache = myAppletCache.toMutableList().apply {
                    removeAll { it -> it.appId == appId }
                }
            }
            .toCompletable()
    }

    /**
     * The result is not written to myAppletCache.
     */
    override fun getAllApplets(): Single<List<com.syvonix.finoapplet.finoappletapi.Applet>> {
        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession
        val userId = currentSession!!.myUserId
        return mopApi.getAllApplet(userId)
            .subscribeOn(Schedulers.io())
            .map { it.data.list }
    }

    override fun searchApplet(text: String): Single<List<com.syvonix.finoapplet.finoappletapi.Applet>> {
        return mopApi.searchApplet(text).asyncIO()
            .subscribeOn(Schedulers.io())
            .map { it.data.list }
    }

    override fun inflateAppletDrawerView(drawerLayout: DrawerLayout, drawerViewContainer: ViewGroup) {
        // The drawer view is built with the drawer layout's own context, not mContext.
        drawerViewContainer.addView(AppsDrawerView(drawerLayout.context, drawerLayout))
    }
}
