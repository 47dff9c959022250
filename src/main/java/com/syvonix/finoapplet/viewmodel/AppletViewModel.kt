package com.syvonix.finoapplet.viewmodel

import android.annotation.SuppressLint
import android.app.Application

import androidx.lifecycle.a
import androidx.lifecycle.w

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.utils.Log

import k.b.b
import k.b.b0

class AppletViewModel(context: Application) : a(context) {

    companion object {
        private const val LOG_TAG = "AppletViewModel"
    }

    /**
     * The service lookup is deferred until first use rather than done at construction.
     */
    private val appletService: AppletService by lazy {
        j.a.a.a.d.a.b().a(AppletService::class.java)
    }

    val myApplets = w<List<Applet>>()
    val usedApplets = w<List<Applet>>()

    private fun fetchMyApplets(): b0<List<Applet>> {
        return appletService.myApplets
    }

    private fun fetchUsedApplets(): List<Applet> {
        return appletService.usedApplets
    }

    private fun cancelAddToMyApplets(id: String): b {
        return appletService.cancelAddToMyApplet(id)
    }

    @SuppressLint("CheckResult")
    fun cancelAddToMyAppletsFromMy(id: String) {
        cancelAddToMyApplets(id)
            .a(fetchMyApplets())
            .asyncIO()
            .a({
                myApplets.b(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromMy", e)
            })
    }

    @SuppressLint("CheckResult")
    fun cancelAddToMyAppletsFromUsed(id: String) {
        // fetchUsedApplets returns a plain list, so it is wrapped in a lambda. The list is then
        // read when the lambda runs, not when this chain is built.
        cancelAddToMyApplets(id)
            .a(b0.b { fetchUsedApplets() })
            .asyncIO()
            .a({
                usedApplets.b(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromMy", e)
            })
    }

    @SuppressLint("CheckResult")
    fun loadMyApplets() {
        fetchMyApplets()
            .asyncIO()
            .a({
                myApplets.b(it)
            }, { e ->
                Log.e(LOG_TAG, "getMyApplets", e)
            })
    }

    @SuppressLint("CheckResult")
    fun loadUsedApplets() {
        b0.b { fetchUsedApplets() }
            .asyncIO()
            .a({
                usedApplets.b(it)
            }, { e ->
                Log.e(LOG_TAG, "loadUsedApplets", e)
            })
    }

    @SuppressLint("CheckResult")
    fun removeAppletFromUsed(appId: String) {
        // The removal runs on the calling thread before the reload lambda exists. The reloaded
        // list is read only after the removal.
        appletService.removeUsedApplet(appId)
        b0.b { fetchUsedApplets() }
            .asyncIO()
            .a({
                usedApplets.b(it)
            }, { e ->
                Log.e(LOG_TAG, "removeAppletFromUsed", e)
            })
    }
}
