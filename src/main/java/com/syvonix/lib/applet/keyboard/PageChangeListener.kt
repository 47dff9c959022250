/*
 * On each layout change, compares the page at the top of the page manager with the last page it
 * reported. When they differ, it reports a hide event for the old page and a show event for the
 * new one through the activity's service. The only state is currentPage, which starts null, so the
 * first non-null top page gets a show with no hide. Two pages count as the same only when both
 * pagePath and webViewId match.
 */
package com.syvonix.lib.applet.keyboard

import android.os.RemoteException
import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.core.ext.orZero

/**
 * 布局变化时检查顶层页面，并上报页面的显示和隐藏事件
 */
class PageChangeListener(private val activity: FinAppHomeActivity, private val pageManager: PageManager) : View.OnLayoutChangeListener {

    /**
     * Last page reported as shown. It is never set back to null, because a null top page returns
     * before reaching the assignment.
     */
    private var currentPage: DefaultImageProvider? = null

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val topPage = pageManager.getTopPage()
        if (null == topPage) {
            FinAppTrace.d(TAG, "onLayoutChange topPage null")
            return
        }
        FinAppTrace.d(TAG, "onLayoutChange topPage pageId : ${topPage.webViewId} & pagePath : ${topPage.pagePath}")
        if (isSamePage(currentPage, topPage)) {
            FinAppTrace.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // The hide must be sent before currentPage is replaced, or the old page would never get
        // its hide event.
        currentPage?.let { notifyPageHide(it) }
        currentPage = topPage
        notifyPageShow(topPage)
    }

    private fun isSamePage(currentPage: DefaultImageProvider?, topPage: DefaultImageProvider?): Boolean {
        // Any null side yields false, so a null currentPage with a non-null top page counts as a
        // change.
        return if (currentPage == null && topPage == null) {
            false
        } else if (currentPage == null) {
            false
        } else if (topPage == null) {
            false
        } else {
            currentPage.pagePath == topPage.pagePath && currentPage.webViewId == topPage.webViewId
        }
    }

    private fun notifyPageShow(page: DefaultImageProvider) {
        FinAppTrace.d(TAG, "onPageShow pageId : ${page.webViewId} & pagePath : ${page.pagePath}")
        // A RemoteException from reporting is only printed, and the block yields null either way.
        // The timestamp is taken when the block runs.
        activity.invokeService("recordPageShowEvent") {
            try {
                val finAppInfo = activity.getAppInfo()
                val appId = finAppInfo.appId.orEmpty()
                val appVersion = finAppInfo.appVersion.orEmpty()
                // Null appId or appVersion become empty strings, and webViewId is sent as text.
                recordPageShowEvent(appId, appVersion, finAppInfo.sequence.orZero().toInt(), finAppInfo.isGrayVersion, page.webViewId.toString(), page.pagePath, System.currentTimeMillis())
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    private fun notifyPageHide(page: DefaultImageProvider) {
        FinAppTrace.d(TAG, "onPageHide pageId : ${page.webViewId} & pagePath : ${page.pagePath}")
        // Mirrors notifyPageShow with the hide event and the same fields, so show and hide records
        // for one page carry matching ids and paths.
        activity.invokeService("recordPageHideEvent") {
            try {
                val finAppInfo = activity.getAppInfo()
                val appId = finAppInfo.appId.orEmpty()
                val appVersion = finAppInfo.appVersion.orEmpty()
                recordPageHideEvent(appId, appVersion, finAppInfo.sequence.orZero().toInt(), finAppInfo.isGrayVersion, page.webViewId.toString(), page.pagePath, System.currentTimeMillis())
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }
}
