/*
 * Shows a grid of web apps fetched from the applet API, keeps the filtered list per user in shared
 * preferences, and opens chosen apps in a bridge-enabled WebView hosted inside this fragment.
 * onStart builds the grid adapter and then calls refreshData, which paints any list already held
 * in memory and redraws it through invalidateUI once the server answers. initWebView creates the
 * WebView and wires page and chrome clients that track the current url, forward titles and switch
 * to an error panel; loadCurrentUrl registers the fragment itself as the "nativeMethod" JavaScript
 * object, so every @JavascriptInterface method here becomes callable from page script. The url
 * field is the shared state: page callbacks, loadUrl and the bridge all read or write it, and
 * reloads and same-host checks rely on it.
 */
package com.syvonix.finoapplet.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager

import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.rest.appletApi
import com.syvonix.finoapplet.widget.ContactDialog
import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.components.content.getAppVersion
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.jsbridge.GlobalFeedbackResp
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.IWebViewManager
import com.syvonix.finochat.sdk.IWebViewManager.CallbackFunction
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.NetWorkUtils
import com.syvonix.utility.views.LoadingDialog
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fino_applet_activity_web_apps.*
import kotlinx.android.synthetic.main.fino_applet_activity_web_apps.view.*
import kotlinx.android.synthetic.main.fino_applet_item_applet_in_horizontal_list.view.*

import org.json.JSONObject
import org.gallarel.androidsdk.util.Log

/**
 * The fragment instance is itself the JavaScript bridge object, so its annotated methods run on
 * the WebView's JavaScript thread rather than the main thread; that is why their UI work goes
 * through runOnUiThread. Rx subscriptions throughout are fired without keeping the returned
 * Disposable, which the CheckResult suppression covers.
 */
@SuppressLint("CheckResult")
class WebAppsFragment : BaseFragment() {
    /**
     * Written only by setHomepageSliding, which page script reaches through the bridge.
     */
    var disableHomepageSliding: Boolean = false
    private lateinit var mAllWebAppsAdapter: BaseAdapter<FinStoreApp>
    private lateinit var mMyWebAppsAdapter: BaseAdapter<FinStoreApp>
    /**
     * Copied into the activity's tv_title when the fragment becomes visible while the web view is
     * showing; while blank, the title is left alone.
     */
    var webTitle: String = ""
    /**
     * Looked up once in initView; setUserVisibleHint checks isInitialized because it can run
     * before initView has.
     */
    lateinit var mToolbar: Toolbar
    /**
     * Page the web view shows or should show next. onViewCreated replaces the initial value with
     * the EXTRA_URL argument, which may be null; loadUrl(String) and the page-start and
     * page-finish callbacks overwrite it with any url other than about:blank, so the blank loads
     * used for errors and back navigation never erase the last real page.
     */
    private var url: String? = "about:blank"

    /**
     * Answers the fin_getImage bridge action. The image file at uri is read and encoded on the
     * computation scheduler, and the result is sent back to the page on the main thread as a JSON
     * GlobalFeedbackResp holding the Base64 text, the uri and the raw byte count. Any failure
     * while reading or encoding reaches the error branch, which passes only the throwable's
     * message back through the same callback. The action string only seeds the stream.
     */
    private fun onHandle(action: String, uri: String, callbackFunction: CallbackFunction) {
        val request = Observable.just(action)
            .map {
                val bytes = uriToBase64(uri)
                // Flag 0 is Base64.DEFAULT, so the text is wrapped with a newline every 76
                // characters.
                GlobalFeedbackResp(Base64.encodeToString(bytes, 0 ), uri ,bytes!!.size)
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())!!
        request.subscribe({
            val gson = Gson()
            callbackFunction.onCallBack(gson.toJson(it))
        }, {
            callbackFunction.onCallBack(it.message)
        })
    }

    /**
     * Filled in onViewCreated and handed to the web view manager there; it holds the fin_getImage
     * handler only when a feedback image uri was passed in the arguments.
     */
    private val dynamicHandlers = arrayListOf<IWebViewManager.WebViewHandler>()
    /**
     * Queries the store with the JSON filter {"appType":"Web"} on the io scheduler and unwraps the
     * page to its list. Callers choose the observing thread, and a failed request reaches them as
     * a Single error.
     */
    private fun getAllWebApps(): Single<List<FinStoreApp>> {
        val searchParams = JSONObject().apply {
            put("appType", "Web")
        }

        return appletApi.getFinStoreApps(query = searchParams.toString())
            .subscribeOn(Schedulers.io())
            .map {
                it.list
            }
    }

    /**
     * Same request as getAllWebApps, with isOwner set to true.
     */
    private fun getMyWebApps(): Single<List<FinStoreApp>> {
        val searchParams = JSONObject().apply {
            put("appType", "Web")
        }

        return appletApi.getFinStoreApps(isOwner = true, query = searchParams.toString())
            .subscribeOn(Schedulers.io())
            .map {
                it.list
            }
    }

    /**
     * Adds the bitmap to the shared image collection through MediaStore.insertImage under the
     * title "Title" and parses the URI string that call returns.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    var onReceivedTitle: ((String) -> Unit)? = null
    /**
     * Mirrors the last setUserVisibleHint value; back handling and the bridge's
     * return-to-workspace methods act only while it is true.
     */
    private var isFragmentVisible = false
    /**
     * In-memory list the grid shows. invalidateUI rebuilds it from each server list, and
     * refreshData compares new results against it.
     */
    private val webApps = arrayListOf<FinStoreApp>()

    /**
     * Reads the JSON list stored under key in "pref_persist". A missing key reads as the default
     * "", and that case returns the fragment's own webApps list; refreshData calls this only while
     * that list is empty, so adding the result back adds nothing.
     */
    private fun getWebAppsFromJson(key: String): ArrayList<FinStoreApp> {
        val shared = context!!.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
        val json = shared.getString(key, "")
        val webApps = arrayListOf<FinStoreApp>()

        if ("" == json) return this.webApps
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // FinStoreApp objects rather than plain maps.
        val listType = object : TypeToken<ArrayList<FinStoreApp>>() {}.type

        return gson.fromJson(json, listType)
    }

    /**
     * Created in initWebView; any method touching it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: QMBridgeWebView

    /**
     * Turns taps on the error panel into a full reload. throttleFirst passes only the first tap in
     * each one-second window, so a burst of taps gives one reload; the click stream's errors are
     * ignored, and a layout without errorView gets no listener.
     */
    fun initErrorView(){
        val errorView: FrameLayout? = view!!.findViewById(R.id.errorView)
        if(errorView!=null)
            errorView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe(
                {
                    loadUrl(true)
                },
                {}
            )
    }

    /**
     * Posts the popup to the UI thread because callers include bridge methods on the JavaScript
     * thread. PopupWindowRunnable receives name, phoneNumber, userId, content and message in that
     * order, which differs from this method's parameter order.
     */
    private fun initPopupWindow(userId: String, phoneNumber: String, content: String, name: String, message: String) {
        requireActivity().runOnUiThread {
            PopupWindowRunnable(this, name, phoneNumber, userId, content, message).run()
        }
    }

    /**
     * Sets up the toolbar once, then builds a fresh four-column grid adapter on every call. The
     * toolbar lookup is guarded so repeated onStart calls do not attach a second listener; tapping
     * the toolbar reloads the current url. onStart calls this before refreshData because
     * invalidateUI writes into mAllWebAppsAdapter.
     */
    private fun initView() {
        if (!::mToolbar.isInitialized) {
            // Throws if the hosting activity has no toolbar view with this id.
            mToolbar = activity?.findViewById<Toolbar>(R.id.toolbar)!!
            mToolbar.setOnClickListener{
                loadCurrentUrl()
            }
        }

        val apiURL = AppUtils.getApiURL(context)
        with(view!!.rvAllWebApps) {
            layoutManager = GridLayoutManager(context, 4)
            val adapter = BaseAdapter<FinStoreApp>().apply {
                item(
                    R.layout.fino_applet_item_applet_in_horizontal_list,
                    isForViewType = { data ->
                        data != null
                    },
                    onBind = { item, _ ->
                        with(itemView) {
                            // The logo path is appended to the API base with no separator added,
                            // so item.logo has to be a path relative to that base.
                            val logo = apiURL + item.logo
                            // One drawable serves as placeholder, error and null-model image, and
                            // override(70) asks Glide for a 70 by 70 pixel decode.
                            val options: com.bumptech.glide.request.RequestOptions = com.bumptech.glide.request.RequestOptions()
                                .placeholder(R.drawable.fino_work_ic_web_app)
                                .error(R.drawable.fino_work_ic_web_app)
                                .fallback(R.drawable.fino_work_ic_web_app)
                                .override(70)
                                .autoClone()

                            com.bumptech.glide.Glide.with(iv_icon)
                                .load(logo)
                                .apply(options)
                                .into(iv_icon)

                            tv_name.text = item.name
                        }
                    },
                    onClick = WebAppsItemClick(this@WebAppsFragment, apiURL)
                )
            }

            this.adapter = adapter
            // Kept for invalidateUI, which feeds it each new list.
            mAllWebAppsAdapter = adapter
        }
    }


    /**
     * Builds the WebView on the application context, hidden until loadCurrentUrl shows it, and
     * adds it to group filling both dimensions. It then sets the download and long-press save
     * paths, the settings, both clients, and finally calls loadUrl(), so the stored url is loaded
     * only after every client is in place.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(group: ViewGroup) {
        webView = QMBridgeWebView(ServiceFactory.getInstance().sessionManager.applicationContext)
        webView.setBackgroundColor(ContextCompat.getColor(ServiceFactory.getInstance().sessionManager.applicationContext, com.syvonix.finochat.sdkcommon.R.color.color_f6f6f6))
        webView.visibility = View.GONE
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.layoutParams = layoutParams
        group.addView(webView)
        
        // Any download link is handed to saveFile, which treats the response as an image.
        webView.setDownloadListener { downloadUrl, _, _, _, _ ->
            saveFile(downloadUrl)
        }

        // Remote debugging of web contents is on only when the application is built debuggable.
        WebView.setWebContentsDebuggingEnabled((ServiceFactory.getInstance().sessionManager.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val websettings: WebSettings = webView.settings
        if (websettings != null) {
            websettings.javaScriptEnabled = true
            websettings.domStorageEnabled = true
            // Pages see the platform's default agent string with " FinChat" appended.
            websettings.userAgentString = websettings.userAgentString + " FinChat"
            websettings.domStorageEnabled = true
            websettings.databaseEnabled = true
            websettings.cacheMode = WebSettings.LOAD_DEFAULT
            websettings.setAppCacheEnabled(true)
            websettings.savePassword = false
            // Script in a file: page cannot read other file: URLs.
            websettings.allowFileAccessFromFileURLs = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above, a secure page may still load some insecure subresources, as
                // the platform browser allows.
                websettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {

            // The bar shows only for progress 1 to 99; both 0 and 100 hide it. view here is the
            // fragment's root view, since the parameter named webView shadows the property.
            override fun onProgressChanged(webView: WebView, progress: Int) {
                val progressBar: ProgressBar? = view!!.findViewById(R.id.progressBar)
                if (progressBar != null) {
                    progressBar.progress = progress
                    if (progress in 1..99) {
                        progressBar.visibility = View.VISIBLE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                var realTitle = title
                Log.e("WebViewFragment", "onReceivedTitle realTitle : $realTitle")

                realTitle = if ("about:blank" == realTitle) {
                    if (context == null) {
                        ""
                    } else {
                        context!!.getAppName() ?: ""
                    }
                } else {
                    realTitle
                }
                if (realTitle.isNotEmpty()
                    && !(realTitle.startsWith("http://") || realTitle.startsWith("https://"))
                ) {
                    onReceivedTitle?.invoke(realTitle)
                }
                // Title-based error detection: prefixes 404 or 500, the exact word error, or
                // either of two fixed not-available phrases.
                if ((realTitle.startsWith("404")
                        || realTitle.startsWith("500")
                        || realTitle.equals("error", true)
                        || realTitle.contains("页面不存在")
                        || realTitle.contains("Webpage not available", true))
                    && !(realTitle.startsWith("http://") || realTitle.startsWith("https://"))
                ) {
                    Log.e("WebViewFragment", "onReceivedTitle $realTitle")
                    showError()
                }
            }
        }
        // The jsbridge client processes the bridge's own message URLs, so each override here calls
        // super before adding its own behaviour.
        webView.webViewClient = object : BridgeWebViewClient(webView) {

            // Both page start and page finish update url, so the field follows redirects, while
            // the blank pages loaded by showError, reload and back handling are never recorded.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if ("about:blank" != url) {
                    this@WebAppsFragment.url = url
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if ("about:blank" != url) {
                    this@WebAppsFragment.url = url
                }
            }

            // Only main-frame failures of host lookup, connection or timeout switch to the error
            // panel; failed subresources and every other error code leave the page as it is.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (request != null && request.isForMainFrame && (error != null && error.errorCode == ERROR_HOST_LOOKUP || (error != null && error.errorCode == ERROR_CONNECT) || (error != null && error.errorCode == ERROR_TIMEOUT))) {
                    Log.e("WebViewFragment", "onReceivedError ${error.errorCode}")
                    showError()
                }
            }

            // Only a main-frame 404 or 500 switches to the error panel; any other status, such as
            // 503, keeps the page.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request != null && request.isForMainFrame && ((errorResponse != null && errorResponse.statusCode == 404) || (errorResponse != null && errorResponse.statusCode == 500))) {
                    Log.e("onReceivedHttpError", errorResponse.statusCode.toString())
                    showError()
                }
            }

            // This method itself never calls showError, so a rejected certificate leaves the page
            // stopped without the error panel.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                handler?.cancel() // 证书无效时取消加载
            }

            // Always returns true, so the WebView never navigates on its own. tel: links open the
            // dialer; other non-http schemes go to the jsbridge client first and, when it
            // declines, to an ACTION_VIEW intent whose failures, such as no matching app, are only
            // printed; http and https links stay in this WebView when their host equals the host
            // of the url field, and otherwise leave the app.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {// 用浏览器打开网址
                if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in without placing the
                    // call.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } else if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    if (!super.shouldOverrideUrlLoading(view, url)) {
                        try {
                            val intent = Intent(
                                Intent.ACTION_VIEW, Uri.parse(url)
                            )
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (Uri.parse(url).host == Uri.parse(this@WebAppsFragment.url ?: url).host) {
                    // Same-host links load here. When the url field is null the link's host is
                    // compared with itself, so the link also loads here.
                    view.loadUrl(url)
                } else {
                    // Another site opens in the browser, away from the bridge and its token.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                return true
            }
        }
        loadUrl()
        // Long-pressing an image, an image link or a plain link saves the hit target through
        // saveFile and consumes the press; anything else returns false so the default handling
        // runs.
        webView.setOnLongClickListener {
            val hitTestResult = webView.hitTestResult
            if (WebView.HitTestResult.IMAGE_TYPE == hitTestResult.type || WebView.HitTestResult.IMAGE_ANCHOR_TYPE == hitTestResult.type || WebView.HitTestResult.SRC_ANCHOR_TYPE == hitTestResult.type) {
                saveFile(hitTestResult.extra)
                true
            } else {
                false
            }
        }
    }

    /**
     * Returns the current session's access token to page script; throws when no session is active.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun getMyUserToken(): String {
        return ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getMyUserId(): String {
        return ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
    }

    /**
     * Opens a chat with userId, sending message. A blank id is ignored. With a room already cached
     * the chat opens at once; otherwise, on the UI thread, a loading dialog is shown, addFriend
     * returns the room, the id is cached, a ContactsUIEvent(true) is posted for contact views, and
     * the chat opens. A failed request only dismisses the dialog and logs.
     * qm_showContactViewAction and showDialerInterface follow the same ensure-room pattern.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun openChatRoom(userId: String, message: String) {
        if (userId.isBlank()) {
            return
        }

        var roomId = ContactsCache.get(userId)
        if (roomId.isNullOrBlank()) requireActivity().runOnUiThread {
            val loadingDialog = LoadingDialog(activity!!, getString(R.string.contact_loading))
            if (!loadingDialog.isShowing) {
                loadingDialog.show()
            }

            val accessToken = ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken
            val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId

            val invitation = SendInvitation(myUserId, userId, accessToken, "")
            // throttleFirst lets through only the first emission within five seconds of it.
            RetrofitUtil.apiService().addFriend(invitation)
                .throttleFirst(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ roomId1 ->
                    com.syvonix.finochat.utils.Log.i(
                        "ForwardActivity",
                        "sendInvitationAndEnter() - RoomId from server: ${roomId1.roomId}"
                    )

                    roomId = roomId1.roomId
                    ContactsCache.put(userId, roomId)
                    RxBus.post(ContactsUIEvent(true))
                    loadingDialog.dismiss()

                    ServiceFactory.getInstance().chatUIManager.startRoomChatOnSessionInitWithMessage(
                        this.context,
                        roomId,
                        message
                    )
                }, { error ->
                    loadingDialog.dismiss()
                    Log.e("WebViewFragment", "addFriend", error)
                })
        } else {
            // The cached-room branch runs directly on the calling thread, which for a bridge call
            // is the JavaScript thread.
            ServiceFactory.getInstance().chatUIManager.startRoomChatOnSessionInitWithMessage(
                this.context,
                roomId,
                message
            )
        }
    }

    /**
     * Returns a JSON object with platform, app version, user id, organization, display name and
     * access token. When the fragment has no context the version is null, and org.json's put drops
     * the key instead of writing null; every other field throws when no session is active.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun qm_getOwnerProfileAction(): String {
        val qmuserinfo = JSONObject()
        qmuserinfo.put("platform", "android")
        qmuserinfo.put("version", context?.getAppVersion())
        qmuserinfo.put("qmId", ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
        qmuserinfo.put("qmOrg", AppUtils.getOrganizationName(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId))
        qmuserinfo.put("qmName", ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getUser(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId).displayname)
        qmuserinfo.put("qmToken", ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken)
        return qmuserinfo.toString()
    }

    /**
     * Returns from the web view to the workspace grid: hides the web container, clears the
     * WebView's cache including disk files and its display, hides the toolbar and restores the
     * workspace title. It does this only while the fragment is visible and the web container is
     * showing; goBackWorkSpace performs the same steps.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun qm_backWorkSpaceAction() {
        if (isFragmentVisible && root_webview.visibility == View.VISIBLE && webView != null) {
            requireActivity().runOnUiThread {
                root_webview.visibility = View.GONE
                webView.clearCache(true)
                webView.clearView()

                mToolbar?.isVisible = false
                activity?.findViewById<TextView>(R.id.tv_title)!!.setText(R.string.tab_main_title_work)
            }
        }
    }

    /**
     * Unlike openChatRoom, only an empty id is rejected, so an all-space id still goes on to the
     * lookup. Once a room is known a ContactDialog opens with preTxt.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun qm_showContactViewAction(qmId: String, preTxt: String?) {
        if (qmId.isEmpty()) {
            return
        }

        var roomId = ContactsCache.get(qmId)
        if (roomId.isNullOrBlank()) requireActivity().runOnUiThread {
            val loadingDialog = LoadingDialog(activity!!, getString(R.string.contact_loading))
            if (!loadingDialog.isShowing) {
                loadingDialog.show()
            }

            val accessToken = ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken
            val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId

            val invitation = SendInvitation(myUserId, qmId, accessToken, "")
            RetrofitUtil.apiService().addFriend(invitation)
                .throttleFirst(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ roomId1 ->
                    com.syvonix.finochat.utils.Log.i("ForwardActivity", "sendInvitationAndEnter() - RoomId from server: ${roomId1.roomId}")
                    roomId = roomId1.roomId
                    ContactsCache.put(qmId, roomId)
                    RxBus.post(ContactsUIEvent(true))
                    loadingDialog.dismiss()
                    // This callback already runs on the main thread, where runOnUiThread executes
                    // the block immediately.
                    activity!!.runOnUiThread {
                        ContactDialog(activity!!, qmId, preTxt).show()
                    }
                }, { error ->
                    loadingDialog.dismiss()
                    Log.e("WebViewFragment", "addFriend", error)
                })
        } else {
            requireActivity().runOnUiThread {
                ContactDialog(activity!!, qmId, preTxt).show()
            }
        }
    }

    /**
     * A blank userId opens the popup at once with empty content; otherwise the room id, cached or
     * fetched through addFriend, is passed as the popup's content.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun showDialerInterface(userId: String, phoneNumber: String, name: String, message: String) {
        if (userId.isBlank()) {
            initPopupWindow(userId, phoneNumber, "", name, message)
            return
        }

        var roomId = ContactsCache.get(userId)
        if (roomId.isNullOrBlank()) requireActivity().runOnUiThread {
            val loadingDialog = LoadingDialog(activity!!, getString(R.string.contact_loading))
            if (!loadingDialog.isShowing) {
                loadingDialog.show()
            }

            val accessToken = ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken
            val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId

            val invitation = SendInvitation(myUserId, userId, accessToken, "")
            RetrofitUtil.apiService().addFriend(invitation)
                .throttleFirst(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ roomId1 ->
                    com.syvonix.finochat.utils.Log.i(
                        "ForwardActivity",
                        "sendInvitationAndEnter() - RoomId from server: ${roomId1.roomId}"
                    )

                    roomId = roomId1.roomId
                    ContactsCache.put(userId, roomId)
                    RxBus.post(ContactsUIEvent(true))
                    loadingDialog.dismiss()
                    initPopupWindow(userId, phoneNumber, roomId!!, name, message)
                }, { error ->
                    loadingDialog.dismiss()
                    Log.e("WebViewFragment", "addFriend", error)
                })
        } else {
            initPopupWindow(userId, phoneNumber, roomId!!, name, message)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun goBackWorkSpace() {
        if (isFragmentVisible && root_webview.visibility == View.VISIBLE && webView != null) {
            requireActivity().runOnUiThread {
                root_webview.visibility = View.GONE
                webView.clearCache(true)
                webView.clearView()


                mToolbar?.isVisible = false
                activity?.findViewById<TextView>(R.id.tv_title)!!.setText(R.string.tab_main_title_work)
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setHomepageSliding(disableHomepageSliding: Boolean) {
        com.syvonix.finochat.utils.Log.d("disableHomepageSliding", "disableHomepageSliding10 = ${this.disableHomepageSliding}")
        this.disableHomepageSliding = disableHomepageSliding
    }

    /**
     * Loading about:blank drops the failed page without touching the url field, since the page
     * callbacks skip that address; the error panel then replaces the web view, and tapping it
     * reloads the stored url through initErrorView.
     */
    fun showError() {
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE
        val errorView : FrameLayout? = view!!.findViewById(R.id.errorView)
        if(errorView!=null)
            errorView.visibility = View.VISIBLE

    }

    /**
     * A null reload acts like false. With true, a blank page is loaded first so the stored url
     * starts over instead of being treated as the page already showing.
     */
    fun loadUrl(reload: Boolean? = false) {
        if (reload == true) {
            webView.loadUrl("about:blank")
        }
        loadCurrentUrl()
    }

    /**
     * A null or blank url only shows a toast and keeps the previous url.
     */
    fun loadUrl(url: String?) {
        if (url.isNullOrBlank()) {
            Toast.makeText(requireActivity(), com.syvonix.finochat.sdkcommon.R.string.fc_can_not_view_empty_url, Toast.LENGTH_SHORT).show()
        } else {
            this.url = url
            loadCurrentUrl()
        }
    }

    /**
     * Shows the web view in place of the error panel, loads the url field and registers the
     * fragment as the "nativeMethod" bridge object with JavaScript enabled. A null url does
     * nothing at all, so the error panel and the web view keep their state.
     */
    private fun loadCurrentUrl() {
        if (url == null) {
            return
        }

        val apiURL = AppUtils.getApiURL(context)
        // When the API base contains the first fixed host, each occurrence of the second host in
        // url is replaced with the third host and port; the result is stored back into url, so
        // later reloads use it too.
        if (apiURL.contains("https://api.alpha.example:28893")){
            if(url!!.contains("cloud.beta.example")){
                url = url?.replace("cloud.beta.example","api.alpha.example:28894")
            }
        }
        webView.visibility = View.VISIBLE
        val errorView : FrameLayout? =  view!!.findViewById(R.id.errorView)
        if(errorView != null)
            errorView.isVisible = false
        webView.loadUrl(url)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "nativeMethod")

    }

    /**
     * Returns JPEG bytes, not Base64 text; onHandle does the encoding. inSampleSize 2 halves both
     * dimensions, so a 4000 by 3000 file decodes to 2000 by 1500, a quarter of the pixels, before
     * re-encoding at quality 100. When the file cannot be decoded, decodeFile gives null and the
     * compress call throws, which onHandle turns into an error callback.
     */
    private fun uriToBase64(path: String): ByteArray? {
        val options = BitmapFactory.Options()
        options.inSampleSize = 2
        val bitmap = BitmapFactory.decodeFile(path, options)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        bitmap.recycle()
        val bytes = outputStream.toByteArray()
        outputStream.close()
        return bytes
    }

    /**
     * Runs on a new thread: downloads filePath, decodes it as a bitmap, writes it as a JPEG at
     * quality 80 to a file with a random UUID name in the app's external files, registers it with
     * MediaStore, asks the media scanner to index it and shows a toast on the UI thread. The
     * activity is captured before the thread starts. An empty filePath gives a null bitmap, so
     * compress is skipped and the file stays empty.
     */
    fun saveFile(filePath: String) = requireActivity().let { activity -> Thread {
        try {
            val bitmap = if(!TextUtils.isEmpty(filePath)) {
                val url = URL(filePath)
                val inputStream = url.openStream()
                BitmapFactory.decodeStream(inputStream).also {
                    inputStream.close()
                }
            } else {
                null
            }
            // getExternalFilesDir returns null when shared storage is unavailable; the resulting
            // exception lands in the generic catch.
            val target = activity.getExternalFilesDir("/qmessages")!!.absolutePath
            val file1=File(target)
            if(!file1.exists()){
                file1.mkdir()
            }
            val filename = "${UUID.randomUUID()}.jpg"
            val file = File("$target/$filename")

            val out = BufferedOutputStream(
                FileOutputStream(file)
            )
            bitmap?.compress(
                Bitmap.CompressFormat.JPEG,
                80,
                out
            )
            out.flush()
            out.close()

            MediaStore.Images.Media.insertImage(
                activity.contentResolver,
                file.absolutePath,
                filename,
                null
            )

            // The scan broadcast asks the media scanner to index the new file.
            val intent = Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)
            )
            intent.data = Uri.fromFile(file)
            activity.sendBroadcast(intent)

            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    R.string.picture_saved_successfully,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch(e: IOException) {
            activity.runOnUiThread {
                Toast.makeText(activity, R.string.picture_saved_successfully, Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        } catch(e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, R.string.picture_saved_successfully, Toast.LENGTH_SHORT).show()
            }
            e.printStackTrace()
        }
    }.start() }

    /**
     * Rebuilds webApps from allApps, keeping an entry only when appType contains "Web" and
     * platform is null or contains "Mobile": appType "Web" with platform null stays, platform
     * "Desktop" is dropped, a null appType is dropped. An empty result shows the empty panel
     * without its retry button; otherwise the grid is shown, the adapter is refilled and the list
     * is saved. Every caller here passes emptyList() for myApps, so the divider is hidden each
     * time.
     */
    private fun invalidateUI(
        myApps: List<FinStoreApp>,
        allApps: List<FinStoreApp>
    ) {
        val list: ArrayList<FinStoreApp> = arrayListOf()
        list.addAll(allApps)
        // list already holds a copy, because refreshData may pass webApps itself as allApps, and
        // clear() would otherwise empty the source before it is copied back.
        webApps.clear()
        webApps.addAll(list)

        val iterator= allApps.iterator()
        while (iterator.hasNext()){
            val data = iterator.next()
            // remove drops the first element equal to data.
            if(!((data.appType != null && data.appType.contains("Web")) && (data.platform == null || data.platform.contains("Mobile")))) {
                webApps.remove(data)
            }
        }
        if (webApps.isEmpty()) {
            view!!.rlEmpty.visibility = View.VISIBLE
            view!!.retryLoad.visibility = View.GONE//隐藏空页面的重试按钮
            view!!.webAppLoading.visibility = View.GONE
            view!!.llWebApps.visibility = View.GONE


        } else {
            view!!.rlEmpty.visibility = View.GONE
            view!!.llWebApps.visibility = View.VISIBLE

            view!!.rvAllWebApps.visibility = View.VISIBLE
            val loadingView : LinearLayout? =  view!!.findViewById(R.id.webAppLoading)
            if(loadingView!=null)
            {
                loadingView.isVisible = false
            }

            view!!.dividerMyWebApps.visibility =
                if (myApps.isEmpty()) View.GONE else View.VISIBLE
            mAllWebAppsAdapter.setData(webApps)

            mAllWebAppsAdapter.notifyDataSetChanged()
            val jsonWebApps = Gson().toJson(webApps)
            val shared = context!!.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            val key = "${getMyUserId()}_last_webapps"
            // commit writes synchronously on this thread; the key embeds the user id, so each user
            // keeps a separate list, and getMyUserId throws when no session is active.
            shared.edit().putString(key, jsonWebApps).commit()
        }
    }

    /**
     * If the loading panel is already up, the lists are hidden and after ten seconds, should
     * loading still show with no grid, the empty panel replaces it. With apps in memory, the grid
     * is redrawn at once and a first request redraws it only when the size differs or any held app
     * is missing from the response, compared by equals. A second request then always runs and
     * redraws with its result; its errors are ignored. With apps in memory, two requests are
     * therefore sent.
     */
    private fun refreshData() {
        if(webAppLoading.visibility==View.VISIBLE)
        {
            view!!.llWebApps.visibility=View.GONE
            view!!.rlEmpty.visibility=View.GONE
            // The no-argument Handler binds to the calling thread's looper, the main thread here.
            Handler().postDelayed(
                {
                    // The synthetic view reference is null once the fragment's view is gone, so
                    // the delayed check tests it first.
                    if (webAppLoading != null && webAppLoading.visibility === LinearLayout.VISIBLE &&
                        rvAllWebApps.visibility != LinearLayout.VISIBLE) {
                        val loadingView : LinearLayout? =  view!!.findViewById(R.id.webAppLoading)
                        if(loadingView!=null)
                        {
                            loadingView.isVisible = false
                        }

                        view!!.rlEmpty.visibility=View.VISIBLE

                    }
                },
                10000
            )

        }

        view!!.webAppLoading.visibility = View.VISIBLE

        if (webApps.size > 0) {
            invalidateUI(emptyList(), webApps)
            getAllWebApps()
                .observeOn(
                    AndroidSchedulers.mainThread()
                )
                .subscribe(
                    {
                        if (webApps.size != it.size) {
                            invalidateUI(emptyList(), it)
                            return@subscribe
                        }
                        for (app in webApps) {
                            if (!it.contains(app)) {
                                invalidateUI(emptyList(), it)
                                break
                            }
                        }
                    },
                    {
                        it.localizedMessage
                    }
                )
        } else {
            val shared = context!!.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)

            val key = "${getMyUserId()}_last_webapps"
            val webapps = getWebAppsFromJson(key)
            if (webapps != null) {
                webApps.addAll(webapps)
            }
        }

        getAllWebApps()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    invalidateUI(emptyList(), it)
                },
                {
                    // Do nothing
                }
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fino_applet_activity_web_apps, container, false)
    }

    /**
     * initView runs before refreshData because invalidateUI needs the adapter. The retry listener
     * is set again on each start, replacing the previous one; it shows the loading panel only when
     * the network is connected and the grid is hidden.
     */
    override fun onStart() {
        super.onStart()

        initView()
        refreshData()
        view!!.retryLoad.setOnClickListener {
            webAppLoading.visibility =
                if (NetWorkUtils.isNetworkConnected(context) && rvAllWebApps.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            refreshData()
        }
    }

    /**
     * Reads EXTRA_URL, which stays null when absent so loadCurrentUrl does nothing. A feedback
     * image uri adds a fin_getImage handler bound to that uri, and the list, possibly empty, is
     * registered with the web view manager.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        url = arguments?.getString("EXTRA_URL")
        val feedbackUri: String? = arguments?.getString("EXTRA_FEEDBACK_IMAGE_URI")
        if (feedbackUri != null) {
            dynamicHandlers.add(IWebViewManager.WebViewHandler("fin_getImage", object : IWebViewManager.Handler {
                override fun handle(
                    activity: Activity?,
                    action: String,
                    callbackFunction: CallbackFunction
                ) {
                    this@WebAppsFragment.onHandle(action, feedbackUri, callbackFunction)
                }
            }))
        }
        ServiceFactory.getInstance().webViewManager.registerHandlers(dynamicHandlers)
    }

    /**
     * Returns at once while the fragment has no context. Becoming visible triggers refreshData;
     * the toolbar is shown only when the web container is visible and hidden whenever the fragment
     * is not. With the web container showing, only the title is restored and the grid panels are
     * left untouched; otherwise the empty text follows connectivity and loading is shown when
     * connected, visible and without a grid, with the same ten-second fallback as refreshData.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (context == null) return
        if (isVisibleToUser) {
            refreshData()
        }

        isFragmentVisible = isVisibleToUser
        if(!isVisibleToUser && ::mToolbar.isInitialized ){
            mToolbar.visibility = View.GONE
        }else if(isVisibleToUser && ::mToolbar.isInitialized){
            if( root_webview.visibility== View.VISIBLE){
                mToolbar.visibility = View.VISIBLE
            }
        }

        if (root_webview.visibility == View.VISIBLE) {
            if (webTitle.isNotBlank() && isVisibleToUser) {
                // A zero delay still posts, so the title is set after work already queued on the
                // main thread.
                Handler().postDelayed({
                    activity?.findViewById<TextView>(R.id.tv_title)!!.text = webTitle
                }, 0)
            }
            return
        }

        if (!NetWorkUtils.isNetworkConnected(context)) {
            view!!.textEmpty.text = getString(R.string.fino_applet_network_not_connected)
            view!!.rlEmpty.visibility = View.VISIBLE
            view!!.llWebApps.visibility = View.GONE
            view!!.webAppLoading.visibility = View.GONE

        } else {
            view!!.textEmpty.text = getString(R.string.fino_applet_no_apps)
            view!!.webAppLoading.visibility =
                if (!view!!.rvAllWebApps.isVisible && isFragmentVisible && NetWorkUtils.isNetworkConnected(
                        context
                    )
                ) View.VISIBLE else View.GONE

        }

        if(webAppLoading.visibility==View.VISIBLE)
        {
            view!!.llWebApps.visibility=View.GONE
            view!!.rlEmpty.visibility=View.GONE
            Handler().postDelayed(
                {
                    if (webAppLoading != null && webAppLoading.visibility === LinearLayout.VISIBLE &&
                            rvAllWebApps.visibility != LinearLayout.VISIBLE) {
                        val loadingView : LinearLayout? =  view!!.findViewById(R.id.webAppLoading)
                        if(loadingView!=null)
                        {
                            loadingView.isVisible = false
                        }
                        val rlEmptyView : RelativeLayout? =  view!!.findViewById(R.id.rlEmpty)
                        if(rlEmptyView!=null)
                        {
                            rlEmptyView.isVisible = true
                        }

                    }
                },
                10000
            )

        }
    }

    /**
     * Loads about:blank, then after 500 ms steps back once and, when history remains, once more,
     * so the blank entry is skipped. With history A, B the blank is pushed, the first goBack
     * reaches B and the second reaches A. With only A, the first goBack reaches A, nothing
     * remains, and the web container closes as in goBackWorkSpace. The press is consumed at once;
     * otherwise BaseFragment decides.
     */
    override fun onBackPressed(): Boolean {
        if (isFragmentVisible && root_webview.visibility == View.VISIBLE) {
            webView.loadUrl("about:blank")
            Handler().postDelayed({
                webView.goBack()
                if (!webView.canGoBack()) {
                    root_webview.visibility = View.GONE
                    webView.clearCache(true)
                    webView.clearView()

                    mToolbar?.isVisible = false
                    activity?.findViewById<TextView>(R.id.tv_title)!!.setText(R.string.tab_main_title_work)
                } else {
                    webView.goBack()
                }
            }, 500)
            return true
        }
        return super.onBackPressed()
    }

    companion object {
        private const val LOG_TAG = "WebAppsFragment"
    }

}
