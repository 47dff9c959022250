/*
 * Error branch of a web-bridge call: logs the throwable, then answers the callback with a fixed
 * code and a Base64 image message; a null callback gets nothing.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finochat.sdk.IWebViewManager
import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.util.Log

internal class HandleErrorConsumer(private val function: IWebViewManager.CallbackFunction?) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("WebViewFragment", "onHandle", error)
        function?.error(100001, "Android failed to convert image to Base64.")
    }
}
