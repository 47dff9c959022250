/*
 * Registers and removes this device's HTTP pusher on the current session's pushers client and
 * turns the client's callbacks into SimpleCallBack results. Success passes straight through,
 * network errors report 400, Matrix errors report 401 and unexpected errors report 402. The key
 * given to addPusher is remembered, so removePusher can be called with an empty key. With no
 * current session, neither call reaches the client and back is never called.
 */
package com.syvonix.finchat

import android.content.Context
import android.os.Build
import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.sdk.SimpleCallBack
import com.syvonix.finochat.services.IThirdPartyPusher
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import java.util.Locale

class ThirdPartyPusher : IThirdPartyPusher {

    /**
     * Holds the last key passed to addPusher; removing the pusher does not clear it.
     */
    var pushKey: String? = null

    override fun init(context: Context?) {

    }

    override fun addPusher(context: Context, pushKey: String, pushChannel: String, back: SimpleCallBack<Void>?) {
        this.pushKey = pushKey
        val lang: String = Locale.getDefault().language.let {
            // A blank system language falls back to "zh".
            if (it.isNullOrBlank()) "zh" else it
        }
        ServiceFactory.getInstance().sessionManager.currentSession
                ?.pushersRestClient?.addHttpPusher(
                pushKey, context.packageName, "anything", lang, context.getAppName(), Build.MODEL, PUSH_URL, true, true, pushChannel,
                object : ApiCallback<Void> {
                    // Each callback forwards only when back is non-null, so a null back sends the
                    // request without reporting the result.
                    override fun onSuccess(info: Void?) {
                        back?.onSuccess(info)
                    }

                    override fun onNetworkError(e: Exception?) {
                        back?.onError(400, e?.localizedMessage)
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        back?.onError(401, e?.localizedMessage)
                    }

                    override fun onUnexpectedError(e: Exception?) {
                        back?.onError(402, e?.localizedMessage)
                    }

                }
        )
    }

    override fun removePusher(context: Context, pushKey: String, back: SimpleCallBack<Void>?) {
        // An empty argument means the remembered key; if that is also unset, the call returns
        // without invoking back.
        val key = if (pushKey.isEmpty()) this.pushKey else pushKey
        if (key.isNullOrEmpty()) return
        ServiceFactory.getInstance().sessionManager.currentSession
                ?.pushersRestClient?.removeHttpPusher(
                key, context.packageName, "anything",
                Locale.getDefault().language, context.getAppName(), Build.MODEL, PUSH_URL,
                object : ApiCallback<Void> {
                    override fun onSuccess(info: Void?) {
                        back?.onSuccess(info)
                    }

                    override fun onNetworkError(e: Exception?) {
                        back?.onError(400, e?.localizedMessage)
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        back?.onError(401, e?.localizedMessage)
                    }

                    override fun onUnexpectedError(e: Exception?) {
                        back?.onError(402, e?.localizedMessage)
                    }

                }
        )
    }

    companion object {
        const val PUSH_URL = "http://pusher.example:5000/api/v1/notify"
    }
}
