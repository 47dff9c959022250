package com.syvonix.finochat.repository

import android.os.Handler
import android.os.Looper

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.sdk.FinoCallBack
import com.syvonix.finochat.services.ServiceFactory

val finoOptions
    get() = ServiceFactory.getInstance().options

/**
 * The licence's features; null until the licence is checked.
 */
val finoFeature
    get() = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature

val finoAppConfig
    get() = finoOptions.appConfig

/**
 * Runs block each time the session init succeeds.
 */
fun onSessionInit(block: () -> Unit) {
    ServiceFactory.getInstance().sessionManager.addInitStatusObserver(object : FinoCallBack<Void> {
        override fun onSuccess(data: Void?) {
            block()
        }

        override fun onError(code: Int, error: String?) {
        }
    })
}

/**
 * Runs block once the session is ready: now if it already is, else on the next init success.
 */
fun onSessionInitOnce(block: () -> Unit) {
    val sessionManager = ServiceFactory.getInstance().sessionManager
    if (sessionManager.isSessionInitSuccess) {
        block()
        return
    }
    sessionManager.addInitStatusObserver(object : FinoCallBack<Void> {
        private var done = false

        override fun onSuccess(data: Void?) {
            if (done) {
                return
            }
            done = true
            // Removed after the session manager has finished calling its observers.
            Handler(Looper.getMainLooper()).post { sessionManager.removeInitStatusObserver(this) }
            block()
        }

        override fun onError(code: Int, error: String?) {
        }
    })
}
