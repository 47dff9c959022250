/*
 * Success branch of the same bridge call: hands the GlobalFeedbackResp to the callback if one
 * exists, then logs its size, so a null callback still logs.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finochat.model.jsbridge.GlobalFeedbackResp
import com.syvonix.finochat.sdk.IWebViewManager
import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.util.Log

internal class HandleSuccessConsumer(private val function: IWebViewManager.CallbackFunction?) :
    Consumer<GlobalFeedbackResp> {
    override fun accept(result: GlobalFeedbackResp) {
        function?.success(result)

        Log.e("WebViewFragment", "onHandle: ByteArray.size: ${result.size}")
    }
}
