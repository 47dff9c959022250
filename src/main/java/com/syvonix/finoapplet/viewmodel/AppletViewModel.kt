/*
 * Exposes the user's own applets and their used applets as LiveData, both backed by an
 * AppletService looked up through ARouter. Every change first calls the service and then fetches
 * and publishes the fresh list it affects, so observers always see the service's current state.
 * Failures are only logged and leave the published lists unchanged. The own list comes from the
 * service as a Single, while the used list is a plain list wrapped in Single.fromCallable.
 */
package com.syvonix.finoapplet.viewmodel

import android.annotation.SuppressLint
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.utils.Log

import io.reactivex.Completable
import io.reactivex.Single

class AppletViewModel(context: Application) : AndroidViewModel(context) {

    companion object {
        private const val LOG_TAG = "AppletViewModel"
    }

    /**
     * The service is looked up through ARouter on first use and reused afterwards.
     */
    private val appletService: AppletService by lazy {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(AppletService::class.java)
    }

    val myApplets = MutableLiveData<List<Applet>>()
    val usedApplets = MutableLiveData<List<Applet>>()

    private fun fetchMyApplets(): Single<List<Applet>> {
        return appletService.myApplets
    }

    /**
     * Returns synchronously, so callers wrap it in Single.fromCallable and the read happens only
     * when the chain is subscribed.
     */
    private fun fetchUsedApplets(): List<Applet> {
        return appletService.usedApplets
    }

    private fun cancelAddToMyApplets(id: String): Completable {
        return appletService.cancelAddToMyApplet(id)
    }

    @SuppressLint("CheckResult")
    fun cancelAddToMyAppletsFromMy(id: String) {
        // andThen subscribes to the fetch only after the cancellation completes, so a failed
        // cancellation skips the refresh and is only logged.
        cancelAddToMyApplets(id)
            .andThen(fetchMyApplets())
            .asyncIO()
            .subscribe({
                myApplets.setValue(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromMy", e)
            })
    }

    @SuppressLint("CheckResult")
    fun cancelAddToMyAppletsFromUsed(id: String) {
        // Same cancellation as above, but it refreshes the used list instead, for screens that
        // show used applets.
        cancelAddToMyApplets(id)
            .andThen(Single.fromCallable { fetchUsedApplets() })
            .asyncIO()
            .subscribe({
                usedApplets.setValue(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromMy", e)
            })
    }

    @SuppressLint("CheckResult")
    fun loadMyApplets() {
        fetchMyApplets()
            .asyncIO()
            .subscribe({
                myApplets.setValue(it)
            }, { e ->
                Log.e(LOG_TAG, "getMyApplets", e)
            })
    }

    @SuppressLint("CheckResult")
    fun loadUsedApplets() {
        // fromCallable defers the read to subscription time, and an exception it throws goes to
        // the error handler.
        Single.fromCallable { fetchUsedApplets() }
            .asyncIO()
            .subscribe({
                usedApplets.setValue(it)
            }, { e ->
                Log.e(LOG_TAG, "loadUsedApplets", e)
            })
    }

    @SuppressLint("CheckResult")
    fun removeAppletFromUsed(appId: String) {
        // The removal is called directly on the calling thread before the refresh chain is built,
        // so the refreshed list is read afterwards.
        appletService.removeUsedApplet(appId)
        Single.fromCallable { fetchUsedApplets() }
            .asyncIO()
            .subscribe({
                usedApplets.setValue(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromUsed", e)
            })
    }
}
