package com.syvonix.lib.applet.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import com.syvonix.lib.applet.page.view.NavigationBar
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

    private var toast: Toast? = null

    private val touchBlocker = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
    }

    /** The height in pixels of the page's tab bar: the runtime shows its pages without one. */
    fun getTabBarHeight(): Int = 0

    /** Whether the page is shown under an applet navigation bar (a visible NavigationBar beside its web view). */
    fun hasNavigationBar(): Boolean {
        val parent = webView.parent as? ViewGroup ?: return false
        return (0 until parent.childCount).map { parent.getChildAt(it) }.any { it is NavigationBar && it.visibility == View.VISIBLE }
    }

    /**
     * Shows the page's toast with the title of params (JSON); with mask the page takes no touches until hideToast.
     */
    fun showToast(mask: Boolean, params: String) {
        hideToast()
        webView.setOnTouchListener(if (mask) touchBlocker else null)
        toast = Toast.makeText(webView.context, JSONObject(params).optString("title"), Toast.LENGTH_LONG).also { it.show() }
    }

    fun hideToast() {
        toast?.cancel()
        toast = null
        webView.setOnTouchListener(null)
    }
}
