/*
 * An RxJava error consumer that logs the error's localized message under the WebViewFragment tag.
 */
package com.syvonix.finoapplet.view

import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.util.Log

object WebViewErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e("WebViewFragment", e.localizedMessage)
    }
}
