/*
 * Exposes native app features to the JavaScript page in a BridgeWebView by registering named
 * "fin_" handlers, each of which reads the page's string payload, acts on the host activity and
 * answers through the bridge callback. `inject` stores the activity and web view, then registers
 * every built-in handler, the room-opening handler from OpenRoomBridge and any handlers supplied
 * by the web-view manager. Payloads are decoded either with `json2Map` or with Gson into model
 * classes. Handlers work through ServiceFactory's shared managers (account, session, room,
 * options) and often end by finishing the activity or setting its result.
 */
package com.syvonix.finchat

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.cgws.PortfolioData
import com.syvonix.finochat.model.cgws.ShowModal
import com.syvonix.finochat.model.contact.WebUserSession
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.jsbridge.PromptModel
import com.syvonix.finochat.model.jsbridge.PromptModelResp
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.room.WebToAlbum
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.modules.common.ForbiddenDialog
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.sendBroadcast
import com.syvonix.finochat.sdk.IWebViewManager
import com.syvonix.finochat.sdk.SimpleCallBack
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.google.gson.GsonBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionInfo

/**
 * Holds no state beyond the activity and web view captured in `inject`, so one instance serves one
 * page.
 */
class Bridge {

    companion object {
        const val LOG_TAG = "JsBridge"
        /**
         * Fragment tag used when `fin_showModal` shows its ForbiddenDialog.
         */
        const val FORBIDDEN_DIALOG = "FORBIDDEN_DIALOG"
    }

    /**
     * Set only in `inject`; every handler reads these, so they must be assigned before any handler
     * runs.
     */
    private lateinit var activity: AppCompatActivity
    private lateinit var webView: BridgeWebView

    /**
     * Lazy so that it is built on first use inside `inject`, after both lateinit fields are set;
     * touching it earlier would throw an uninitialized-property exception.
     */
    private val openRoomBridge: OpenRoomBridge by lazy {
        OpenRoomBridge(activity, webView)
    }

    /**
     * Must be called once per page before the page calls the bridge. Registration order matters
     * only for the tail: external handlers are registered after the built-ins, and
     * `fin_showPromptModal` comes last.
     */
    fun inject(activity: AppCompatActivity, webView: BridgeWebView) {
        this.activity = activity
        this.webView = webView

        loginWithPassword()

        loginWithToken()

        openConversation()

        openRoomBridge.openRoomWithRoomId()

        openWebView()

        closeWebView()

        setStatusBarColor()

        translucentStatusBar()

        openPhotoBrowser()

        provideUserSession()

        showModel()

        sendPortfolio()

        sendProducts()

        forwardToRoom()

        openPortfolioDetail()

        registerExternalInjectedHandlers()

        showPromptModel()
    }

    /**
     * Requests finish before replying; finish is not immediate, so the success reply still reaches
     * the page.
     */
    private fun closeWebView() {
        webView.registerHandler("fin_closeWebView") { _, callback ->
            activity.finish()
            callback.success()
        }
    }

    /**
     * Behaviour depends on the configured app type. RETAIL rebroadcasts the raw JSON for another
     * component to handle. STAFF parses it and opens its `staffUrl` in a web view. Any other type
     * does nothing.
     */
    private fun openPortfolioDetail() {
        webView.registerHandler("fin_openPortfolioDetail") { data, callback ->
            try {
                val options = ServiceFactory.getInstance().options
                when (options.appType) {
                    AppType.RETAIL.value -> {
                        if (data != null) {
                            sendBroadcast(activity,
                                "com.syvonix.finochat.event.openportfoliodetail",
                                "openPortfolioDetail",
                                data
                            )
                        }
                    }
                    AppType.STAFF.value -> {
                        if (data != null) {
                            val portfolioDetail = GsonBuilder().create()
                                .fromJson<InvestmentCollectionInfo>(data, InvestmentCollectionInfo::class.java)
                            // Gson returns null for empty input, hence the null-safe let.
                            portfolioDetail?.let {
                                if (!it.staffUrl.isNullOrBlank()) {
                                    WebViewActivity.start(activity, it.staffUrl, "投资组合")
                                } else {
                                    activity.toast("不能浏览空链接")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse or launch failures are only logged; the page still gets success below.
                Log.e(LOG_TAG, e.localizedMessage)
            }
            callback.success()
        }
    }

    private fun forwardToRoom() {
        // The payload, possibly null, is wrapped unchanged in ForwardContent; the forward manager
        // is looked up as an ARouter service at call time.
        webView.registerHandler("fin_forwardToRoom") { data, callback ->
            ARouter.getInstance().navigation(IForwardManager::class.java)
                .sendForward(activity, ForwardContent(data))
            callback.success()
        }
    }

    /**
     * Returns the raw product JSON to whichever activity started this one for a result, then
     * closes the page. A null payload leaves the page open but still reports success.
     */
    private fun sendProducts() {
        webView.registerHandler("fin_swanSendProduct") { data, callback ->
            if (data != null) {
                val intent = Intent().putExtra("EXTRA_PRODUCTS", data)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
            callback.success()
        }
    }

    /**
     * Like `fin_swanSendProduct`, but the payload must parse as PortfolioData; a parse failure
     * yields null, so nothing is returned and the page stays open, yet success is still sent.
     */
    private fun sendPortfolio() {
        webView.registerHandler("fin_sendPortfolio") { data, callback ->
            val portfolioData = try {
                gson.fromJson<PortfolioData>(data, PortfolioData::class.java)
            } catch (e: Exception) {
                null
            }
            portfolioData?.run {
                val intent = Intent().putExtra("EXTRA_PORTFOLIO", portfolioData)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
            callback.success()
        }
    }

    /**
     * `Window.statusBarColor` exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setStatusBarColor() {
        // The payload is a colour string accepted by `Color.parseColor`, e.g. "#1A73E8"; an
        // unparseable value answers error 100 and leaves the window untouched.
        webView.registerHandler("fin_setStatusBarColor") { color, callback ->
            val statusBarColor = try {
                Color.parseColor(color)
            } catch (e: Exception) {
                callback.error(100)
                return@registerHandler
            }
            val window = activity.window
            // The translucent flag must be cleared and system-bar background drawing enabled, or
            // the new status bar colour is not drawn.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusBarColor
            // Zero clears any previously set system UI visibility flags such as light-status-bar
            // or fullscreen.
            window.decorView.systemUiVisibility = 0
            // The first child of the content frame stops fitting system windows, and insets are
            // dispatched again so the layout is redone at once.
            val contentChild = (window.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
            if (contentChild != null) {
                contentChild.fitsSystemWindows = false
                ViewCompat.requestApplyInsets(contentChild)
            }
            callback.success()
        }
    }

    /**
     * Expects a JSON object with "username" and "password"; a null payload or one that `json2Map`
     * cannot turn into a map answers error 100.
     */
    private fun loginWithPassword() {
        webView.registerHandler("fin_loginWithPassword") { data, callback ->
            val params = data?.let { json2Map(it) }

            if (params == null) {
                callback.error(100)
            } else {
                val username: String? = params["username"] as String?
                val password: String? = params["password"] as String?

                ServiceFactory.getInstance().accountManager.login(
                    username, password, object : SimpleCallBack<Any?>() {
                        // The reply to the page is deferred until the account manager reports the
                        // login outcome.
                        override fun onSuccess(data: Any?) {
                            callback.success()
                        }

                        override fun onError(errorCode: Int, errorMsg: String?) {
                            // A null error message is sent as an empty string.
                            callback.error(errorCode, errorMsg.orEmpty())
                        }
                    }
                )
            }
        }
    }

    /**
     * Same flow as the password login, reading only the "token" key.
     */
    private fun loginWithToken() {
        webView.registerHandler("fin_loginWithToken") { data, callback ->
            val params = data?.let { json2Map(it) }

            if (params == null) {
                callback.error(100)
            } else {

                val token: String? = params["token"] as String?

                ServiceFactory.getInstance().accountManager.loginWithToken(
                    token,
                    object : SimpleCallBack<Any?>() {
                        override fun onSuccess(data: Any?) {
                            callback.success()
                        }

                        override fun onError(errorCode: Int, errorMsg: String?) {
                            callback.error(errorCode, errorMsg.orEmpty())
                        }
                    }
                )
            }
        }
    }

    /**
     * Ignores the payload and opens the conversation list as a fragment named by class inside a
     * generic container activity.
     */
    private fun openConversation() {
        webView.registerHandler("fin_openConversation") { _, callback ->
            FragmentContainerActivity.start(
                activity,
                "com.syvonix.finochat.conversation.view.ConversationFragment",
                activity.getString(R.string.chat)
            )

            callback.success()
        }
    }

    /**
     * A missing "url" key opens the web view with an empty string rather than failing; only an
     * unusable payload answers error 100.
     */
    private fun openWebView() {
        webView.registerHandler("fin_openWebView") { data, callback ->
            val params = data?.let { json2Map(it) }

            if (params == null) {
                callback.error(100)
            } else {
                val url: String? = params["url"] as String?
                WebViewActivity.start(activity, url ?: "")

                callback.success()
            }
        }
    }

    /**
     * Opens the native image viewer on a list of URLs. Example: urls of size 3 with index 5, -1 or
     * absent all start at 0, while index 2 is kept.
     */
    private fun openPhotoBrowser() {
        webView.registerHandler("fin_openPhotoBrowser") { data, callback ->
            val webToAlbum = try {
                gson.fromJson(data, WebToAlbum::class.java)
            } catch (e: Exception) {
                null
            }
            if (webToAlbum != null && webToAlbum.urls?.isNotEmpty() == true) {
                // Fall back to the first image when the index is missing or out of range
                val index = webToAlbum.index
                if (index == null) {
                    webToAlbum.index = 0
                } else if (index < 0) {
                    webToAlbum.index = 0
                } else if (index > webToAlbum.urls!!.size - 1) {
                    webToAlbum.index = 0
                }
                // Each URL becomes an "m.image" viewer entry tagged with the current user's id, so
                // a logged-in session is required here.
                val list = arrayListOf<MediaViewerData>().apply {
                    webToAlbum.urls?.forEach { url ->
                        add(
                            MediaViewerData(
                                "",
                                "m.image",
                                url,
                                "",
                                userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                            )
                        )
                    }
                }

                ServiceFactory.getInstance().roomManager.startImageViewer(
                    activity,
                    list,
                    webToAlbum.index ?: 0,
                    null,
                    null
                )
            } else {
                // Reached when the payload does not parse or has no URLs; success is still
                // reported afterwards.
                activity.toast("不能浏览空图片")
            }
            callback.success()
        }
    }

    /**
     * Lets content draw under the status bar; unlike `fin_setStatusBarColor` it adds the
     * translucent flag and sets no colour.
     */
    private fun translucentStatusBar() {
        webView.registerHandler("fin_translucentStatusBar") { _, callback ->
            val window = activity.window
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = 0
            val contentChild = (window.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
            if (contentChild != null) {
                contentChild.fitsSystemWindows = false
                ViewCompat.requestApplyInsets(contentChild)
            }
            callback.success()
        }
    }

    /**
     * Shows a non-cancelable dialog with the payload's `content`. When it closes and `action` is
     * exactly "close", the page's activity is finished.
     */
    private fun showModel() {
        webView.registerHandler("fin_showModal") { data, callback ->
            try {
                val showModel = gson.fromJson(data, ShowModal::class.java)
                val arg = Bundle().apply {
                    putString("ARG_KEY_MESSAGE", showModel.content)
                }
                ForbiddenDialog().apply {
                    setArguments(arg)
                    setCancelable(false)
                    setEventCallback(object : ForbiddenDialog.EventCallback {
                        override fun onClose(closedByUser: Boolean) {
                            // Compared case-sensitively against lowercase "close", whereas the
                            // prompt handler checks uppercase "CLOSE".
                            if (showModel.action == "close") {
                                activity?.finish()
                            }
                        }
                    })
                }.show(activity.supportFragmentManager, FORBIDDEN_DIALOG)
            } catch (e: Exception) {
                Log.e(LOG_TAG, e.localizedMessage)
            }
            // Success is sent as soon as the dialog is shown, not when it closes; a parse failure
            // is only logged and also ends here.
            callback.success()
        }
    }

    /**
     * Unlike the other handlers, the reply is sent only when the user presses a button, carrying
     * "CANCEL" or "CONFIRM"; a payload that fails to parse answers error 100 at once.
     */
    private fun showPromptModel() {
        webView.registerHandler("fin_showPromptModal") { data, callback ->
            val promptModel = try {
                gson.fromJson(data, PromptModel::class.java)
            } catch (e: Exception) {
                null
            }
            if (promptModel == null) {
                callback.error(100)
                return@registerHandler
            }
            activity.alert(promptModel.content, promptModel.title) {
                if (promptModel.showCancel) {
                    negativeButton(R.string.cancel) {
                        callback.success(PromptModelResp("CANCEL"))
                        it.dismiss()
                    }
                }
                if (promptModel.showConfirm) {
                    positiveButton(R.string.fc_confirm) {
                        callback.success(PromptModelResp("CONFIRM"))
                        it.dismiss()
                        // The confirm reply is sent and the dialog dismissed before the activity
                        // is finished.
                        if (promptModel.confirmAction == "CLOSE") {
                            activity.finish()
                        }
                    }
                }
                // The dialog is shown from inside the builder block, so the alert's return value
                // is not needed.
                show()
            }

        }
    }

    /**
     * With no current session, user id, token and authorization are sent as null and the display
     * name as an empty string. App type and license key id come from global configuration.
     */
    private fun provideUserSession() {
        webView.registerHandler("fin_getSession") { _, callback ->
            val userId = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
            val accessToken =
                ServiceFactory.getInstance().sessionManager.currentSession?.credentials?.accessToken
            val authorization =
                ServiceFactory.getInstance().sessionManager.currentSession?.credentials?.authorization
            val displayName = ServiceFactory.getInstance().sessionManager.currentSession?.myUser?.displayname.orEmpty()
            val appType = ServiceFactory.getInstance().options.appType
            val key_id = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.key_id
            callback.success(WebUserSession(userId, accessToken, authorization, displayName, appType, key_id))
        }
    }

    /**
     * Lets the host app add its own handlers through the web-view manager; a null or empty list
     * registers nothing.
     */
    private fun registerExternalInjectedHandlers() {
        val handlers = ServiceFactory.getInstance().webViewManager.handlers
        if (handlers != null && handlers.isNotEmpty()) {
            ServiceFactory.getInstance().webViewManager.handlers?.forEach {
                registerHandler(it.name, it.handler)
            }
        }
    }

    /**
     * Adapts a host handler to the bridge, passing it the current activity and wrapping the raw
     * bridge callback.
     */
    private fun registerHandler(name: String, handler: IWebViewManager.Handler) {
        webView.registerHandler(name) { data, callback ->
            handler.handle(activity, data, IWebViewManager.CallbackFunction(callback))
        }
    }
}
