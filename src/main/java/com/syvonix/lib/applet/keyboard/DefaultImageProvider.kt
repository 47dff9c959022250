package com.syvonix.lib.applet.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView

/**
 * A page of an applet: its web view, id and path; its picture is the image an applet shares when it gives none.
 */
class DefaultImageProvider(val webView: WebView, val webViewId: Int, var pagePath: String) {

    fun getDefaultImage(): Bitmap {
        val bitmap = Bitmap.createBitmap(Math.max(webView.width, 1), Math.max(webView.height, 1), Bitmap.Config.ARGB_8888)
        webView.draw(Canvas(bitmap))
        return bitmap
    }
}
