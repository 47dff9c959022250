package com.syvonix.lib.applet.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import org.json.JSONObject

/**
 * A page of an applet: its web view, id and path; its picture is the image an applet shares when it gives none.
 * Native events reach the page's FinAppJSBridgeEvent(event, params), params a JSON object, next to the FinAppJSBridgeCallback of
 * FinAppHomeActivity.
 */
class DefaultImageProvider(val webView: WebView, val webViewId: Int, var pagePath: String) {

    fun getDefaultImage(): Bitmap {
        val bitmap = Bitmap.createBitmap(Math.max(webView.width, 1), Math.max(webView.height, 1), Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(bitmap))
        return bitmap
    }

    fun sendEvent(event: String, params: String) {
        webView.post {
            webView.evaluateJavascript("window.FinAppJSBridgeEvent && FinAppJSBridgeEvent(${JSONObject.quote(event)}, $params)", null)
        }
    }
}
