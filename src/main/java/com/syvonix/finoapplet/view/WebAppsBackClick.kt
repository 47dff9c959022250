/*
 * Handles back from an opened web app: it blanks the page at once, then after 500 ms hides and
 * clears the web view and resets the toolbar and title.
 */
package com.syvonix.finoapplet.view

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.finoapplet.R
import androidx.core.view.isVisible

//打开webview然后点击返回的事件监听
//延迟后隐藏webview，清除缓存和内容，恢复标题
class WebAppsBackClick(private val fragment:WebAppsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.webView.loadUrl("about:blank")
        Handler().postDelayed({
            // The fragment can lose its view or activity during the delay, and if either is
            // missing all cleanup is skipped, leaving the web view blank but still visible.
            val fragmentView = fragment.view ?: return@postDelayed
            val activity = fragment.activity ?: return@postDelayed
            fragment.webView.goBack()
            val rootView = fragmentView.findViewById<RelativeLayout>(R.id.root_webview)
            rootView.visibility = View.GONE
            fragment.webView.clearCache(true)
            fragment.webView.clearView()
            fragment.mToolbar?.let { it.isVisible = false }
            activity.findViewById<TextView>(R.id.tv_title).setText(R.string.tab_main_title_work)
        }, 500L)
    }

}
