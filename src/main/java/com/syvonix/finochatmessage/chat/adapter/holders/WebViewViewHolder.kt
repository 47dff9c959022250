/*
 * Shows a web page inside a chat message. The holder enables JavaScript and DOM storage once, when
 * it is created. Each bind loads the message's URL, or about:blank when that URL is not http or
 * https, and installs a new WebViewClient. The client routes navigation: tel: links open the
 * dialer, the message's own URL reloads in place, other http and https links open WebViewActivity,
 * and any other URL falls back to default handling.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.WebViewMessage

class WebViewViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
    /**
     * A layout without the webView id fails at construction with NullPointerException.
     */
    val webView: WebView = itemView.findViewById(R.id.webView) ?: throw NullPointerException()

    init {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        val finoMessage = message as WebViewMessage

        if (isWebUrl(finoMessage.url)) {
            webView.loadUrl(finoMessage.url)
        } else {
            // On a rejected URL, loading about:blank also replaces whatever page the recycled
            // holder showed before.
            webView.loadUrl("about:blank")
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView.invalidate()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true tells the WebView that the URL was handled here, so the WebView
                // does not load it itself.
                var handled = true
                if (url.startsWith("tel:")) {
                    mContext.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } else if (url == finoMessage.url) {
                    view.loadUrl(url)
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    WebViewActivity.start(mContext, url)
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url)
                }
                return handled
            }
        }
    }

    private fun isWebUrl(url: String?): Boolean {
        // A null URL, or one whose scheme parses to null, returns false. The scheme check ignores
        // case, so "HTTPS" also passes.
        val scheme = url?.let { Uri.parse(it).scheme } ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }
}
