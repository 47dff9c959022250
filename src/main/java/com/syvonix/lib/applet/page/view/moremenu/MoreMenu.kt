/*
 * A full-screen overlay menu for an applet page. `toggle` opens it by filling the header with the
 * app avatar and title, building the built-in items, and asking the host app over IPC for extra
 * registered items. It then slides the content in and fades the backdrop to a tint; hiding plays
 * both animations back. Taps on the backdrop, the Cancel text or any item close it again. The host
 * context must be a `FinAppHomeActivity`, and `setMoreMenuListener` must be called before the
 * first `toggle`, because opening the menu reads the listener.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ipc.AsyncCallbacks
import com.syvonix.lib.applet.main.AppletRuntime
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.utils.getLocalAppName
import com.google.gson.reflect.TypeToken
import com.tencent.smtt.sdk.URLUtil
import com.tencent.smtt.sdk.ValueCallback
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import java.net.URLEncoder

class MoreMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set only through `setMoreMenuListener`. It is lateinit, so opening the menu before it is set
     * throws.
     */
    private lateinit var moreMenuListener: MoreMenuListener
    private lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    private lateinit var bgValueAnimator: ValueAnimator
    /**
     * Set by the start callbacks of both content animations and cleared by their end callbacks.
     * While it is true, `toggle` does nothing, so repeated taps cannot start overlapping show and
     * hide runs.
     */
    private var isAnimating = false

    private lateinit var contentLayout: LinearLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var dividerRegisterMenuItems: View
    private lateinit var rvRegisterMenuItems: RecyclerView
    private lateinit var rvInnerMenuItems: RecyclerView

    /**
     * Both adapters send clicks to `handleMenuItem`, so built-in and registered items share one
     * dispatch that switches on the item id.
     */
    private val innerMenuItemsAdapter: MoreMenuAdapter by lazy {
        MoreMenuAdapter(context) { handleMenuItem(it) }
    }
    private val registerMenuItemsAdapter: MoreMenuAdapter by lazy {
        MoreMenuAdapter(context) { handleMenuItem(it) }
    }
    /**
     * Read once on first use, with null turned into an empty string. Later changes to the runtime
     * info are not seen here.
     */
    private val appId: String by lazy {
        AppletRuntime.getFinAppInfo().appId ?: ""
    }
    private val appAvatar: String by lazy {
        AppletRuntime.getFinAppInfo().appAvatar ?: ""
    }
    /**
     * The end colour of the backdrop fade. Hiding runs the same animator in reverse, back to
     * transparent.
     */
    private val backgroundColor: Int by lazy { ContextCompat.getColor(context, R.color.color_99969696) }
    private val dip20 by lazy { context.dip(20) }
    private val dip40 by lazy { context.dip(40) }

    /**
     * Supplies the page state the menu needs: the web view id used for messages, and the current
     * URL and path that go into the forward payload.
     */
    interface MoreMenuListener {
        fun getWebViewId(): Int
        fun getCurrentUrl(): String?
        fun isHomePage(): Boolean
        fun getCurrentPath(): String?
    }

    companion object {}

    /**
     * Views must be found before the animations are built, because the hide listener and the
     * backdrop animator act on this view and its content.
     */
    init {
        initViews()
        initAnimations()
    }

    fun setMoreMenuListener(moreMenuListener: MoreMenuListener) {
        this.moreMenuListener = moreMenuListener
    }

    private fun startAboutApplet() {
        context.startActivity<AboutAppletActivity>()
    }

    /**
     * Both animations run together; the view only becomes GONE when the content exit animation
     * ends.
     */
    private fun hideMenu() {
        contentLayout.startAnimation(hideAnimation)
        bgValueAnimator.reverse()
    }

    private fun initAnimations() {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.fin_applet_more_menu_content_enter)
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fin_applet_more_menu_content_exit)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.GONE
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        // Over 300 ms the backdrop goes from transparent to the tint colour, with the colours
        // blended by ARGB. `reverse()` plays the same path backwards.
        bgValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), Color.TRANSPARENT, backgroundColor)
        bgValueAnimator.addUpdateListener { animation ->
            setBackgroundColor(animation.animatedValue as Int)
        }
        bgValueAnimator.duration = 300L
    }

    /**
     * Inflates the layout into this FrameLayout and wires the close paths. The About row closes
     * the menu before it opens the about screen.
     */
    private fun initViews() {
        val root = View.inflate(context, R.layout.fin_applet_more_menu, this)
        root.findViewById<RelativeLayout>(R.id.rlAboutApplet).setOnClickListener {
            toggle()
            startAboutApplet()
        }
        ivAvatar = root.findViewById(R.id.ivAvatar)
        tvTitle = root.findViewById(R.id.tvTitle)
        rvInnerMenuItems = root.findViewById(R.id.rvInnerMenuItems)
        // Both item rows scroll sideways.
        rvInnerMenuItems.layoutManager = LinearLayoutManager(rvInnerMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvInnerMenuItems.adapter = innerMenuItemsAdapter
        dividerRegisterMenuItems = root.findViewById(R.id.dividerRegisterMenuItems)
        rvRegisterMenuItems = root.findViewById(R.id.rvRegisterMenuItems)
        rvRegisterMenuItems.layoutManager = LinearLayoutManager(rvRegisterMenuItems.context, LinearLayoutManager.HORIZONTAL, false)
        rvRegisterMenuItems.adapter = registerMenuItemsAdapter
        root.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            toggle()
        }
        contentLayout = root.findViewById(R.id.llContent)
        // `contentLayout` gets a null listener. The backdrop click handler set next is what closes
        // the menu.
        contentLayout.setOnClickListener(null)
        setOnClickListener {
            toggle()
        }
        // Starts hidden, so the first `toggle` takes the show path.
        visibility = View.GONE
    }

    /**
     * Builds the items shown in the first row. The "back to home" and feedback items are added
     * unless the UI config hides them, and a null config counts as not hidden. The adapter is only
     * updated once the page answers the share check.
     */
    private fun populateInnerMenuItems() {
        val innerMenuItems = mutableListOf<MoreMenuItem>()
        val refreshMenuItems = { innerMenuItemsAdapter.setItems(innerMenuItems) }

        if (AppletRuntime.getFinAppConfig().uiConfig?.isHideBackHome != true) {
            // Off the home page the item is built with the constructor default. The home page
            // passes false as the fourth argument.
            if (!moreMenuListener.isHomePage()) {
                innerMenuItems.add(MoreMenuItem(
                        R.id.fin_applet_more_menu_item_back_to_home,
                        R.drawable.fin_applet_more_menu_item_back_to_home,
                        context.getString(R.string.fin_applet_more_menu_back_to_home)
                ))
            } else {
                innerMenuItems.add(MoreMenuItem(
                        R.id.fin_applet_more_menu_item_back_to_home,
                        R.drawable.fin_applet_more_menu_item_back_to_home,
                        context.getString(R.string.fin_applet_more_menu_back_to_home),
                        false
                ))
            }
        }

        // The feedback item appears when `isHideFeedbackAndComplaints` is false or null; only
        // `true` hides it.
        if (AppletRuntime.getFinAppConfig().uiConfig?.isHideFeedbackAndComplaints != true)
            innerMenuItems.add(MoreMenuItem(
                    R.id.fin_applet_more_menu_item_feedback_and_complaint,
                    R.drawable.fin_applet_more_menu_item_feedback,
                    context.getString(R.string.fin_applet_more_menu_feedback_and_complaint)
            ))

        // Throws a `ClassCastException` if the menu lives in any other activity.
        val activity = context as FinAppHomeActivity
        // Sends a check-only share message to the page's web view. The reply decides which of two
        // forward item forms is used, and that item is put at index 0 so it comes first.
        activity.publishToWebView("onShareAppMessage", "{\"isCheck\":true}", moreMenuListener.getWebViewId(), ValueCallback {
            // Only the exact string "true" selects the three-argument form. Any other reply,
            // including null, uses the form with false.
            if (it == "true")
                innerMenuItems.add(0, MoreMenuItem(
                        R.id.fin_applet_more_menu_item_forward,
                        R.drawable.fin_applet_more_menu_item_forward,
                        context.getString(R.string.fin_applet_more_menu_forward)
                ))
            else
                innerMenuItems.add(0, MoreMenuItem(
                        R.id.fin_applet_more_menu_item_forward,
                        R.drawable.fin_applet_more_menu_item_forward,
                        context.getString(R.string.fin_applet_more_menu_forward),
                        false
                ))
            refreshMenuItems()
        })
    }

    /**
     * Asks the host app for items registered for this `appId`. Every outcome (success, cancel,
     * failure, or an exception thrown while making the call) ends in one UI-thread refresh, so the
     * second row and its spacing are always set.
     */
    private fun loadRegisteredMenuItems() {
        val registeredMenuItems = mutableListOf<MoreMenuItem>()
        val refreshMenuItems = {
            context.runOnUiThread {
                registerMenuItemsAdapter.setItems(registeredMenuItems)
                // Changes `rvInnerMenuItems` margins in place to fit the layout. With no
                // registered items the first row gets 40 dp above and below; with some it gets 20
                // dp and the divider and second row are shown.
                val params = rvInnerMenuItems.layoutParams as LinearLayout.LayoutParams
                if (registeredMenuItems.isEmpty()) {
                    dividerRegisterMenuItems.visibility = View.GONE
                    rvRegisterMenuItems.visibility = View.GONE
                    params.topMargin = dip40
                    params.bottomMargin = dip40
                } else {
                    dividerRegisterMenuItems.visibility = View.VISIBLE
                    rvRegisterMenuItems.visibility = View.VISIBLE
                    params.topMargin = dip20
                    params.bottomMargin = dip20
                }
            }
        }

        val activity = context as FinAppHomeActivity
        activity.callAppIpc("getRegisteredMoreMenuItems") {
            try {
                getRegisteredMenuItems(appId, object : AsyncCallbacks.ShareResultListener {
                    override fun onSuccess(data: String?) {
                        var menuItems: List<MoreMenuItem>? = null
                        try {
                            val type = object : TypeToken<List<MoreMenuItem>>() {}.type
                            // If the JSON does not parse, the error is printed and `menuItems`
                            // stays null. The list then stays empty and the refresh takes the
                            // empty layout.
                            menuItems = AppletServices.getGson().fromJson(data, type)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        menuItems?.run { registeredMenuItems.addAll(this) }
                        refreshMenuItems()
                    }

                    override fun onCancel() {
                        refreshMenuItems()
                    }

                    override fun onFailure() {
                        refreshMenuItems()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                refreshMenuItems()
            }
        }
    }

    /**
     * The menu becomes visible and both animations start inside the callback from
     * `refreshAppInfo`, on the UI thread.
     */
    private fun showMenu() {

        refreshAppInfo {
            context.runOnUiThread {
                visibility = View.VISIBLE
                contentLayout.startAnimation(showAnimation)
                bgValueAnimator.start()
            }
        }
    }

    /**
     * A blank avatar hides the image view; otherwise the avatar is loaded through the runtime. The
     * title falls back to an empty string when it is null.
     */
    private fun refreshAppInfo(onDone: () -> Unit) {
        if (appAvatar.isBlank()) {
            ivAvatar.visibility = View.GONE
        } else {
            ivAvatar.visibility = View.VISIBLE
            AppletRuntime.loadAvatar(context, ivAvatar, 5)
        }

        tvTitle.text = AppletRuntime.getFinAppInfo().appTitle ?: ""

        populateInnerMenuItems()

        loadRegisteredMenuItems()

        // Called right after both item loads are started. Their adapter updates come later from
        // their own callbacks, so the menu can appear before its rows are filled.
        onDone()
    }

    /**
     * Dispatches on the item id. The forward, home and feedback ids are handled here, and every
     * other id is passed to the host app.
     */
    private fun handleMenuItem(item: MoreMenuItem) {
        // Closes the menu first. If an animation is still running, `toggle` returns early and the
        // menu stays as it is.
        toggle()
        val appInfo = (context as FinAppHomeActivity).getAppInfo()
        when (item.id) {
            R.id.fin_applet_more_menu_item_forward -> {
                val json = JSONObject()
                json.put("title", appInfo.appTitle ?: "")
                json.put("desc", appInfo.appDescription ?: "")
                json.put("imageUrl", appInfo.appThumbnail ?: "")
                json.put("path", moreMenuListener.getCurrentPath() ?: "")
                json.put("from", "menu")
                val webViewUrl = moreMenuListener.getCurrentUrl()
                // `webViewUrl` goes into the payload only when the page URL is a network URL. Any
                // other scheme, or null, is left out.
                if (URLUtil.isNetworkUrl(webViewUrl)) {
                    json.put("webViewUrl", webViewUrl)
                }
                val activity = context as FinAppHomeActivity
                activity.publishToWebView("onShareAppMessage", json.toString(), moreMenuListener.getWebViewId(), null)
            }

            // Leaves navigation to the activity.
            R.id.fin_applet_more_menu_item_back_to_home -> {
                (context as FinAppHomeActivity).backToHome()
            }

            // Builds the feedback page URL from the API base URL, app and device details, then
            // opens it in a web view screen with a "close" style.
            R.id.fin_applet_more_menu_item_feedback_and_complaint -> {
                val apiUrl = AppletRuntime.getFinAppConfig().apiUrl
                val appName = context.getLocalAppName()
                val appVersion = appInfo.appVersion
                val sysType = AppletServices.getSysType()
                // Keeps only the last path segment of the avatar, so "a/b/logo.png" gives
                // "logo.png"; a null avatar gives null.
                val appLogo = appInfo.appAvatar?.substringAfterLast("/")
                val vendor = Build.BRAND
                val model = Build.MODEL
                val sdkVersion = "2.8.66"
                // `URLEncoder` turns spaces into "+", which the replace changes to "%20"; for
                // example "My App" becomes "My+App" and then "My%20App". A null title becomes the
                // text "null" through `toString`.
                val url = "$apiUrl/mop/scattered-page/#/feedback?appId=$appId&appName=${URLEncoder.encode(appInfo.appTitle.toString(), "UTF-8").replace("+", "%20")}&bindName=${URLEncoder.encode(appName, "UTF-8").replace("+", "%20")}" +
                        "&appVersion=$appVersion&sdkVersion=$sdkVersion&sysType=$sysType&deviceBrand=$vendor&deviceModel=$model&appLogo=$appLogo"
                WebViewActivity.start(context, url, context.getString(R.string.fin_applet_more_menu_feedback_and_complaint), "close")
            }

            else -> {
                // Tells the host which registered item was tapped. Errors from the call are
                // printed and not passed on.
                val activity = context as FinAppHomeActivity
                activity.callAppIpc("onRegisteredMoreMenuItemClicked") {
                    try {
                        onRegisteredMoreMenuItemClicked(appId, item.id)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * The single public entry for opening and closing. Anything not VISIBLE counts as closed and
     * is shown.
     */
    fun toggle() {
        if (isAnimating) return
        if (visibility != View.VISIBLE) {
            showMenu()
        } else {
            hideMenu()
        }
    }
}
