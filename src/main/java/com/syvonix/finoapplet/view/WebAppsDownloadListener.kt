/*
 * Handles WebView download requests by asking the user to confirm before anything is fetched. On
 * confirmation, it builds a DownloadManager request saved to the public Downloads folder, with a
 * completion notification. It enqueues the request and shows a toast. Whichever button is pressed,
 * the hosting activity is finished when the WebView has no page to go back to.
 */
package com.syvonix.finoapplet.view

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.jetbrains.anko.alert

internal class WebAppsDownloadListener(private val fragment: WebAppsFragment) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // The name is guessed from the URL, content disposition and MIME type; the same call with
        // the same arguments gives the destination file name below, so the title and the saved
        // file match.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        fragment.requireActivity().alert {
            title = "下载提示"
            message = "是否下载文件$fileName?"
            positiveButton(android.R.string.ok) {
                val request = DownloadManager.Request(Uri.parse(url))
                request.setDescription("正在下载...")
                request.setTitle(fileName)
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                )

                // get download service and enqueue file
                val manager =
                    if (fragment.activity != null) ContextCompat.getSystemService(
                        fragment.activity!!, DownloadManager::class.java
                    ) else null
                // Without an activity, the manager is null and nothing is enqueued; the toast that
                // follows still needs the fragment attached.
                manager?.enqueue(request)
                val toast = Toast.makeText(
                    fragment.requireActivity(), "已经开始下载，请在通知栏查看", Toast.LENGTH_SHORT
                )
                toast.show()
                // With no back history, the activity is finished once the download starts;
                // otherwise the user stays on the current page.
                if (fragment.webView.canGoBack().not()) fragment.activity?.finish()
            }
            negativeButton(android.R.string.no) {
                // On cancel, the same back-history check decides whether the activity is finished.
                if (fragment.webView.canGoBack().not()) fragment.activity?.finish()
            }
        }.show()
    }
}
