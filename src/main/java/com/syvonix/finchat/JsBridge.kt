/*
 * Implements the JS bridge service by handing the activity and web view to a new Bridge on each
 * inject call; init does nothing.
 */
package com.syvonix.finchat

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.syvonix.finochat.services.IJsBridge

import com.github.lzyzsd.jsbridge.BridgeWebView

class JsBridge : IJsBridge {
    override fun init(context: Context?) {

    }

    override fun inject(activity: AppCompatActivity, webView: BridgeWebView) {
        Bridge().inject(activity, webView)
    }

}
