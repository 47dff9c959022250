/*
 * Opens a tapped store app inside the fragment's embedded web view. The fragment's web and error
 * views are set up first, and then the JS bridge is injected into the resulting web view. Next the
 * app's homepage is loaded and the activity title, web title and toolbar are switched to the app.
 * A touch listener decides on each press whether parents may intercept scrolling, and an
 * open_web_page statistic is reported in the background.
 */
package com.syvonix.finoapplet.view

import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.model.contact.profile.StatisticReq
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WebAppsItemClick(private val fragment: WebAppsFragment, private val host: String?) : (BaseAdapter.ViewHolder, FinStoreApp, Int) -> Unit {

    override fun invoke(holder: BaseAdapter.ViewHolder, finStoreApp: FinStoreApp, postion: Int) {

        val rootView = fragment.view!!.findViewById<RelativeLayout>(R.id.root_webview)
        fragment.initWebView(rootView)
        fragment.initErrorView()
        // The web view is read only after initWebView has been given the root layout, so the
        // bridge and listener attach to the view set up for this tap.
        val webView = fragment.webView
        // The bridge is injected before loadUrl runs, so the page is loaded into a web view that
        // already carries it.
        ServiceFactory.getInstance().jsBridge.inject(fragment.activity as AppCompatActivity, webView)

        val webNewView = fragment.view!!.findViewById<View>(R.id.root_webview)
        webNewView.visibility = View.VISIBLE

        val newUrl = finStoreApp.customData?.homepage

        fragment.loadUrl(newUrl)

        val title = fragment.activity!!.findViewById<TextView>(R.id.tv_title)
        title.text = finStoreApp.name
        fragment.webTitle = finStoreApp.name.toString()
        fragment.mToolbar!!.visibility = View.VISIBLE

        webView.setOnTouchListener { v, event ->
            val y = event.rawY
            when (event.action) {
                // Only ACTION_DOWN decides, with bounds exclusive. A rawY of 300 blocks parent
                // interception, and a rawY of 600 allows it unless disableHomepageSliding is set.
                MotionEvent.ACTION_DOWN -> {
                    Log.d("disableHomepageSliding", "disableHomepageSliding2 = ${fragment.disableHomepageSliding}")
                    //webView顶部范围内或禁用首页滑动时，禁止父布局拦截事件
                    if (y > 260 && y < 550 || fragment.disableHomepageSliding) {
                        fragment.webView.requestDisallowInterceptTouchEvent(true)
                    } else {
                        fragment.webView.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Returning false leaves every event to the web view's own handling, so scrolling and
            // taps inside the page still work.
            false
        }
        // This is fire-and-forget: the request runs on an io thread, and its result or error goes
        // to the two statistic consumers on the main thread.
        RetrofitUtil.apiService().webappStatistic(StatisticReq(fragment.getMyUserId(), finStoreApp.appId, "open_web_page"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(StatisticSuccessConsumer, StatisticErrorConsumer)

    }
}
