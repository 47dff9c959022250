/*
 * Hosts a JS-bridge web view inside a fragment, loads the URL passed in its arguments, and swaps
 * the page for an error overlay when loading fails. onViewCreated registers optional bridge
 * handlers, builds and configures the web view, and wires the retry tap. Failures detected by page
 * title, network error or HTTP status all go through showError, and a retry goes back through
 * loadUrl and loadCurrentUrl. File-chooser requests from the page park a callback in uploadMessage
 * or uploadMessageAboveL until onActivityResult answers it. The web view exists from onViewCreated
 * until onDestroyView, so callJs, callJsByRaw and the load methods only work between those two
 * points.
 */
package com.syvonix.finochat.modules.common

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.model.jsbridge.GlobalFeedbackResp
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.sdk.IWebViewManager.CallbackFunction
import com.syvonix.finochat.sdk.IWebViewManager.Handler
import com.syvonix.finochat.sdk.IWebViewManager.RawCallBack
import com.syvonix.finochat.sdk.IWebViewManager.WebViewHandler
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

import androidx.core.view.isVisible

import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.gallarel.androidsdk.util.Log

/**
 * CheckResult is suppressed because the Rx subscriptions in initErrorView and onHandle discard
 * their Disposable.
 */
@SuppressLint("CheckResult")
class WebViewFragment : BaseFragment() {

    private lateinit var mRootViewGroup: ViewGroup
    /**
     * Pending callback from the single-Uri openFileChooser variants; it is null when no such
     * chooser is open.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending callback from onShowFileChooser; onActivityResult checks it before uploadMessage, so
     * it wins if both are set.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    private lateinit var webView: BridgeWebView
    /**
     * Last real page address, updated by onPageStarted and onPageFinished except for about:blank,
     * so after showError blanks the view a retry reloads the page that failed, not the blank page.
     */
    var url: String? = URL_ABOUT_BLANK
    /**
     * Receives page titles that are neither empty nor URLs; about:blank is reported as the app
     * name instead.
     */
    var onReceivedTitle: ((title: String) -> Unit)? = null
    /**
     * When false, onBackPressed returns false without walking the web history, unless the
     * skip-history option is on.
     */
    var canGoBack: Boolean = true

    /**
     * Bridge handlers added in onViewCreated, registered with the web view manager there and
     * unregistered in onDestroy.
     */
    private val dynamicHandlers = ArrayList<WebViewHandler>()

    /**
     * Answers null to both pending callbacks, telling the page nothing was picked, and clears them
     * so a later result cannot reach a stale callback.
     */
    private fun cancelFilePathCallback() {
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
        uploadMessageAboveL?.onReceiveValue(null)
        uploadMessageAboveL = null
    }

    private fun initErrorView() {
        // Taps on the error overlay are throttled to one per second, so a burst of taps triggers a
        // single reload; loadUrl(true) blanks the view first and then reloads url.
        requireView().findViewById<FrameLayout>(R.id.errorView)?.run {
            com.jakewharton.rxbinding2.view.RxView.clicks(this)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe({
                        loadUrl(true)
                    }, {
                        Log.e(TAG, it.localizedMessage)
                    }
                    )
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(group: ViewGroup) {
        // The view is created with the application context and starts GONE; it only becomes
        // visible in loadCurrentUrl.
        webView = BridgeWebView(ServiceFactory.getInstance().sessionManager.applicationContext).apply {
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(ServiceFactory.getInstance().sessionManager.applicationContext, R.color.color_f6f6f6))
            visibility = View.GONE
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            group.addView(this)
            // Remote content debugging is switched on only when the app's flags include
            // FLAG_DEBUGGABLE; `and` binds tighter than `!=`, so the masked flags are compared
            // with zero.
            WebView.setWebContentsDebuggingEnabled((0 != ServiceFactory.getInstance().sessionManager.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
            settings?.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // The appended token travels in the User-Agent header of every request this view
                // makes.
                userAgentString = userAgentString + " FinChat"
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                setAppCacheEnabled(true)
                savePassword = false
                // Scripts in file: pages are not allowed to read other file: URLs.
                allowFileAccessFromFileURLs = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // The bar shows only for progress 1 to 99; for example, 0 and 100 both hide
                    // it, so it disappears once the page is fully loaded.
                    val pb = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    pb?.run {
                        progress = newProgress
                        visibility = if (1 > newProgress || 99 < newProgress)
                            View.GONE
                        else
                            View.VISIBLE
                    }
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                    Log.e(TAG, "onReceivedTitle realTitle : $title")
                    // A blank page reports its URL as the title, so the app name is used instead;
                    // without an attached context this falls back to an empty string, which the
                    // next check then filters out.
                    var realTitle: String = if (URL_ABOUT_BLANK == title) {
                        context?.getAppName() ?: ""
                    } else {
                        title
                    }
                    //有可能服务器直接返回url
                    if (realTitle.isNotEmpty() && !realTitle.startsWith("http://") && !realTitle.startsWith("https://")) {
                        onReceivedTitle?.invoke(realTitle)
                    }
                    //根据标题判断页面是否出错
                    if ((realTitle.contains("404") || realTitle.contains("500") || realTitle.contains("error", true) || realTitle.contains("页面不存在") || realTitle.contains("Webpage not available", true)) && !realTitle.startsWith("http://") && !realTitle.startsWith("https://")) {
                        // Substring markers such as "404", "500" or "error" (case-insensitive)
                        // count as a failed page; for example, "404 Not Found" shows the error
                        // overlay, but a bare URL title never does.
                        Log.e(TAG, "onReceivedTitle $realTitle")
                        showError()
                    }


                }

                // The single-Uri chooser variants all park their callback in uploadMessage and
                // open the same image picker.
                fun openFileChooser(valueCallback: ValueCallback<Uri>) {
                    uploadMessage = valueCallback
                    openImageChooserActivity()
                }

                // For Android API >= 21 (5.0 OS)
                override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>?,
                                               fileChooserParams: FileChooserParams): Boolean {
                    // Returning true tells the web view that the chooser is handled here; the
                    // callback is answered later from onActivityResult or cancelFilePathCallback.
                    uploadMessageAboveL = callback
                    openImageChooserActivity()
                    return true
                }

                fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String) {
                    uploadMessage = valueCallback
                    openImageChooserActivity()

                }

                override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
                    uploadMessage = valueCallback
                    openImageChooserActivity()
                }
            }

            // The bridge's own client is extended, and each override calls super first, so bridge
            // message URLs keep being processed.
            webViewClient = object : BridgeWebViewClient(this) {

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d(TAG, "onPageFinished url : $url")
                    // about:blank is skipped here and in onPageStarted, so url keeps the last real
                    // page.
                    if (URL_ABOUT_BLANK != url) {
                        this@WebViewFragment.url = url
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d(TAG, "onPageStarted url : $url")
                    if (URL_ABOUT_BLANK != url)
                        this@WebViewFragment.url = url
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    request?.run {
                        // Only main-frame failures count; failed images or scripts inside a page
                        // leave it shown.
                        if (isForMainFrame) {
                            error?.run {
                                when (errorCode) {
                                    // Only host lookup, connect and timeout errors show the error
                                    // overlay; other error codes leave the view as it is.
                                    WebViewClient.ERROR_HOST_LOOKUP,  // 网络未连接
                                    WebViewClient.ERROR_CONNECT,
                                    WebViewClient.ERROR_TIMEOUT -> {
                                        Log.e(TAG, "onReceivedError $errorCode")
                                        showError()
                                    }
                                }
                            }
                        }
                    }


                }

                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    request?.run {
                        if (isForMainFrame) {
                            errorResponse?.run {
                                when (statusCode) {
                                    // Only 404 and 500 on the main frame trigger the overlay;
                                    // other statuses, such as 403, leave the page shown.
                                    404, 500 -> {
                                        Log.e("onReceivedHttpError", "$statusCode")
                                        showError()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Every SSL error cancels the load, and the error overlay is not shown for it.
                    handler?.cancel()
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    //判断url
                    if (url.startsWith("tel:")) {
                        // tel: links open the dialer with the number filled in rather than placing
                        // a call.
                        startActivity(Intent(Intent.ACTION_DIAL,
                                Uri.parse(url)))
                    } else if (url.startsWith("http:") || url.startsWith("https:")) {
                        // http and https links load in this same view, and the method returns true
                        // because the load is done here by hand.
                        view.loadUrl(url)
                    } else {
                        // The bridge client claims its own message URLs first; any other scheme is
                        // handed to an external app.
                        if (super.shouldOverrideUrlLoading(view, url)) {
                            return true
                        } else {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                // Clearing component and selector leaves the intent to be resolved
                                // only by its action, category and data.
                                intent.component = null
                                intent.selector = null
                                startActivity(intent)
                            } catch (e: Exception) {
                                // When no app handles the scheme, the exception is only logged and
                                // the current page stays.
                                e.printStackTrace()
                            }

                            return true
                        }
                    }
                    return true
                }
            }

            // The file name is guessed from the URL, Content-Disposition and MIME type, and is
            // shown in a confirmation dialog before anything is downloaded.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                val filename = URLUtil.guessFileName(
                        url, contentDisposition, mimetype)

                requireActivity().alert {
                    title = "下载提示"
                    message = "是否下载文件${filename}?"
                    okButton {
                        val request = DownloadManager.Request(
                                Uri.parse(url))
                        request.setDescription("正在下载...")
                        request.setTitle(filename)
                        request.allowScanningByMediaScanner() //表示媒体扫描器将要标记下载的条目
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //定义下载过程中和完成时状态栏通知的可见性
                        val mfilename = URLUtil.guessFileName(url,
                                contentDisposition, mimetype)
                        // The file goes to the public Downloads folder under the guessed name,
                        // with a notification that stays after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mfilename)
                        activity?.run {
                            val dm = androidx.core.content.ContextCompat.getSystemService(this,
                                    DownloadManager::class.java)
                            dm?.enqueue(request)
                        }
                        val toast = Toast.makeText(requireActivity(), "已经开始下载，请在通知栏查看", Toast.LENGTH_SHORT)
                        toast.show()

                        // Either button closes the hosting activity when the view has no history
                        // to return to.
                        if (!webView.canGoBack()) {
                            activity?.finish()
                        }
                    }

                    noButton {
                        if (!webView.canGoBack()) {
                            activity?.finish()
                        }
                    }
                }.show()


            }
        }

        loadUrl()
    }

    /**
     * Shows the web view, hides the error overlay and loads url; it is the shared end point of
     * both loadUrl overloads.
     */
    private fun loadCurrentUrl() {
        webView.visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.errorView)?.run {
            this.isVisible = false
        }
        webView.loadUrl(url)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Ignores other request codes, and returns early when no array callback is waiting.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                var results: Array<Uri>? = null
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    // A multi-select result arrives as clip data, with one Uri per item.
                    results = Array<Uri>(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }

                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
                // When the intent carries neither clip data nor a data string, results stays null
                // and the page is told that nothing was picked.
                uploadMessageAboveL?.onReceiveValue(results)
                uploadMessageAboveL = null
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelFilePathCallback()
        }

    }

    /**
     * Calls a handler registered on the JS side through the bridge; the callback receives that
     * handler's reply.
     */
    fun callJs(functionInJs: String, data: String?, callback: CallBackFunction?) {
        webView.callHandler(functionInJs, data, callback)
    }

    /**
     * Runs raw script in the page and passes its result string, unchanged, to the RawCallBack.
     */
    fun callJsByRaw(functionInJs: String, callBack: RawCallBack) {
        webView.evaluateJavascript(functionInJs, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                callBack.onReceiveValue(value)
            }
        })
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bridge can be injected here because webView was already created in onViewCreated;
        // the cast requires an AppCompatActivity host.
        ServiceFactory.getInstance().jsBridge.inject(activity as androidx.appcompat.app.AppCompatActivity, webView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // A result arriving with no pending callback is dropped.
            if (null == uploadMessage && null == uploadMessageAboveL) return
            if (resultCode == Activity.RESULT_CANCELED) {
                cancelFilePathCallback()
                return
            }
            // Used only for the single-Uri callback; it is null unless the result is RESULT_OK
            // with an intent.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data

            if (null != uploadMessageAboveL) {
                onActivityResultAboveL(requestCode, resultCode, intent)
            } else if (null != uploadMessage) {
                uploadMessage?.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    override fun onBackPressed(): Boolean {
        val options = ServiceFactory.getInstance().options
        // With the skip-history option on, back handling goes straight to the base class and the
        // page's history is ignored.
        return if (options.finoWebView.isSkipWebHistory) {
            super.onBackPressed()
        } else {
            if (!canGoBack) return false
            // Each back press steps one page back in the web history; the base class only handles
            // it once the history is empty.
            if (webView.canGoBack()) {
                webView.goBack()
                true
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_webview, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        val webViewManager = ServiceFactory.getInstance().webViewManager
        // The handlers are unregistered in onDestroy, matching the registration in onViewCreated,
        // and the list is cleared.
        webViewManager.unregisterHandlers(dynamicHandlers)
        dynamicHandlers.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clients and the download listener are detached, and the view is removed from its parent
        // before destroy is called on it.
        with(webView) {
            webChromeClient = null
            webViewClient = null
            setDownloadListener(null)
            mRootViewGroup.removeView(webView)
            destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // The page is asked to reload through the bridge on every resume; the reply is ignored.
        webView.callHandler("web_reloadPage", "", CallBackFunction { result ->

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The EXTRA_URL argument replaces the about:blank default; when the argument is missing,
        // url becomes null.
        url = arguments?.getString("EXTRA_URL")
        val feedbackImageUri = arguments?.getString("EXTRA_FEEDBACK_IMAGE_URI")
        // The fin_getImage handler exists only when an image path was passed, and it must be added
        // before registerHandlers below to be registered.
        feedbackImageUri?.run {
            dynamicHandlers.add(WebViewHandler("fin_getImage", Handler { activity, data, function ->
                onHandle(data, this, function)
            }))
        }
        ServiceFactory.getInstance().webViewManager.registerHandlers(dynamicHandlers)
        // The inflated root view is the container that the web view is added to and later removed
        // from.
        mRootViewGroup = view as ViewGroup
        initWebView(mRootViewGroup)
        initErrorView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The initialization check is needed because this can be called before onViewCreated has
        // built the web view.
        if (isVisibleToUser && ::webView.isInitialized) {
            webView.callHandler("web_reloadPage", "", CallBackFunction { result ->

            })
        }
    }


    private fun onHandle(data: String, feedbackUri: String, function: CallbackFunction?) {
        // The image is read and encoded on the computation scheduler, and the JS callback is
        // answered on the main thread with the Base64 text, the path and the byte count.
        Observable.just(data)
                .map {
                    // If the file cannot be decoded, decodeFile returns null and the compress call
                    // throws; that exception reaches the error branch, which replies with code
                    // 100001.
                    val bytes: ByteArray = uriToBase64(feedbackUri)
                    val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                    val size = bytes.size
                    GlobalFeedbackResp(base64, feedbackUri, size)
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    function?.success(it)
                    Log.e(TAG, "onHandle: ByteArray.size: ${it.size}")
                }, {
                    Log.e(TAG, "onHandle", it)
                    function?.error(100001, "Android failed to convert image to Base64.")
                })
    }

    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // The picker offers only openable image content.
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE)
    }

    fun showError() {
        // Loading about:blank stops the failed page; because the page callbacks skip about:blank,
        // url still holds the failed page for the retry.
        webView.loadUrl(URL_ABOUT_BLANK)
        webView.visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.errorView)?.run {
            this.isVisible = true
        }
    }

    /**
     * With true, the view is blanked first so that the current url is loaded afresh; the default
     * false just reloads url.
     */
    fun loadUrl(b: Boolean? = false) {
        if (true == b) {
            webView.loadUrl(URL_ABOUT_BLANK)
        }
        loadCurrentUrl()
    }

    fun loadUrl(url: String?) {
        // A null or blank address shows a toast and keeps the previous url.
        if (url.isNullOrBlank()) {
            Toast.makeText(requireActivity(), R.string.fc_can_not_view_empty_url, Toast.LENGTH_SHORT).show()
            return
        }
        this.url = url
        loadCurrentUrl()
    }

    private fun uriToBase64(path: String) = with(BitmapFactory.Options()) {
        // inSampleSize 2 halves both sides of the image, for example 4000x3000 becomes 2000x1500,
        // before it is re-encoded as JPEG at quality 100.
        inSampleSize = 2

        val bitmap = BitmapFactory.decodeFile(path, this)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        bitmap.recycle()
        val bytes = outputStream.toByteArray()
        outputStream.close()
        bytes
    }

    companion object {
        /**
         * Request code shared by openImageChooserActivity and both result handlers.
         */
        private const val FILE_CHOOSER_RESULT_CODE = 10000
        const val TAG = "WebViewFragment"
        const val URL_ABOUT_BLANK: String = "about:blank"
    }

}
