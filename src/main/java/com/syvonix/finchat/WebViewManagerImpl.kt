/*
 * Implements IWebViewManager by keeping handler registrations in memory and forwarding every
 * WebView launch and JavaScript call to WebViewActivity. A list holds any number of WebViewHandler
 * instances. The new-intent handler and the result handler each sit in a single nullable slot, and
 * a later registration replaces the earlier one. The shorter startWebView and
 * startWebViewForResult overloads pass a null extra and a flag of 0 down to the fullest overload,
 * and only that overload calls WebViewActivity.
 */
package com.syvonix.finchat

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.sdk.IWebViewManager
import com.github.lzyzsd.jsbridge.CallBackFunction

class WebViewManagerImpl : IWebViewManager {

    override fun registerHandler(handler: IWebViewManager.WebViewHandler) {
        // Duplicates are kept: registering the same handler twice adds it twice, and
        // unregisterHandler then removes only the first of the two.
        handlers.add(handler)
    }

    override fun unregisterHandler(handler: IWebViewManager.WebViewHandler) {
        handlers.remove(handler)
    }

    override fun registerHandlers(handlers: List<IWebViewManager.WebViewHandler>) {
        this.handlers.addAll(handlers)
    }

    override fun unregisterHandlers(handlers: List<IWebViewManager.WebViewHandler>) {
        // removeAll drops every occurrence of each listed handler, while unregisterHandler drops
        // one occurrence per call.
        this.handlers.removeAll(handlers)
    }

    /**
     * Holds handlers in the order they were registered; an empty list is a valid state.
     */
    private var handlers: ArrayList<IWebViewManager.WebViewHandler> = ArrayList()

    /**
     * Returns the same list instance, not a copy, so a caller that adds to or removes from it
     * changes the registrations directly.
     */
    override fun getHandlers(): ArrayList<IWebViewManager.WebViewHandler> {
        return handlers
    }

    override fun clearHandlers() {
        handlers.clear()
    }

    override fun callJsByRaw(functionInJs: String, callBack: IWebViewManager.RawCallBack) {
        // Both JavaScript calls go through WebViewActivity's functions, because this class holds
        // no WebView of its own.
        WebViewActivity.callJsByRaw(functionInJs, callBack)
    }

    override fun callJs(functionInJs: String, param: String?, responseCallback: CallBackFunction?) {
        WebViewActivity.callJs(functionInJs, param, responseCallback)
    }

    override fun registerNewIntentHandler(handler: IWebViewManager.NewIntentHandler) {
        // Only one new-intent handler is held, and unregisterNewIntentHandler clears the slot
        // whichever handler is in it; the result handler slot below works the same way.
        onNewIntentHandler = handler
    }

    override fun unregisterNewIntentHandler() {
        onNewIntentHandler = null
    }

    override fun getOnNewIntentHandler(): IWebViewManager.NewIntentHandler? {
        return onNewIntentHandler
    }

    override fun registerResultHandler(handler: IWebViewManager.ResultHandler) {
        resultHandler = handler
    }

    override fun unregisterResultHandler() {
        resultHandler = null
    }

    override fun getResultHandler(): IWebViewManager.ResultHandler? {
        return resultHandler
    }

    private var onNewIntentHandler: IWebViewManager.NewIntentHandler? = null
    private var resultHandler: IWebViewManager.ResultHandler? = null

    /**
     * Has no body, so no other method here depends on init having been called.
     */
    override fun init(context: Context?) {
    }

    override fun startWebView(context: Context, url: String) {
        startWebView(context, url, null)
    }

    override fun startWebView(context: Context, url: String, extra: String?) {
        startWebView(context, url, extra, 0)
    }

    override fun startWebView(context: Context, url: String, extra: String?, flag: Int) {
        WebViewActivity.start(context, url, extra, flag)
    }

    override fun startWebViewForResult(activity: Activity, url: String, requestCode: Int) {
        startWebViewForResult(activity, url, requestCode, null)
    }

    override fun startWebViewForResult(
        activity: Activity,
        url: String,
        requestCode: Int,
        extra: String?
    ) {
        startWebViewForResult(activity, url, requestCode, extra, 0)
    }

    override fun startWebViewForResult(
        activity: Activity,
        url: String,
        requestCode: Int,
        extra: String?,
        flag: Int
    ) {
        WebViewActivity.startForResult(activity, url, requestCode, extra, flag)
    }

    override fun startWebViewForResult(fragment: Fragment, url: String, requestCode: Int) {
        startWebViewForResult(fragment, url, requestCode, null)
    }

    override fun startWebViewForResult(
        fragment: Fragment,
        url: String,
        requestCode: Int,
        extra: String?
    ) {
        startWebViewForResult(fragment, url, requestCode, extra, 0)
    }

    override fun startWebViewForResult(
        fragment: Fragment,
        url: String,
        requestCode: Int,
        extra: String?,
        flag: Int
    ) {
        WebViewActivity.startForResult(fragment, url, requestCode, extra, flag)
    }

}
