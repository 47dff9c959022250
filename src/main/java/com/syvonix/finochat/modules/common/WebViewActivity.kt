/*
 * Shows a web page in a hosted fragment and adds a grid bottom sheet of page actions: forward,
 * favorite, WeChat share, copy, refresh, open in a browser, and adding or removing the page as a
 * web app. onCreateOptionsMenu inflates the toolbar menu and builds the sheet, and the "more" item
 * opens it. When the isUrlPreview option is on, forward, favorite and share first fetch a URL
 * preview over REST, then pass the result to services looked up through ARouter. A static fragment
 * reference lets the static callJs helpers reach the page, while activity results, key presses and
 * new intents go to handlers held by webViewManager. The companion start helpers pack the intent
 * extras that these methods read back.
 */
package com.syvonix.finochat.modules.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finochat.components.text.or
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.model.room.UrlPreviewReq
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.IWebViewManager
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.utility.utils.copyToClipboard
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide

import io.reactivex.Observable

import org.json.JSONObject
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlInfo
import org.gallarel.androidsdk.rest.model.message.UrlMessage

/**
 * Web page screen whose page actions are only available after onCreateOptionsMenu has built the
 * bottom sheet.
 */
class WebViewActivity : AbstractWebViewActivity() {

    private lateinit var bottomSheet: BottomSheet

    /**
     * Lazy, so the extra is read on first use, after the activity has its intent. It is null when
     * the caller passed no room.
     */
    private val roomId by lazy { intent.getStringExtra("EXTRA_ROOM_ID") }

    /**
     * Rebuilt on every onCreateOptionsMenu call, so the install state and menu titles are reset
     * from the intent extra each time.
     */
    private fun createBottomSheet() {

        fun getPreview() =
            RetrofitUtil.apiService().getUrlPreview(UrlPreviewReq("url", webViewFragment?.url))

        // Captured once when the sheet is built, and used by copy-free actions as the fallback
        // link, title and text body.
        val url = webViewFragment?.url ?: ""

        // Item ids: 0 forward, 1 favorite, 2 copy, 3 refresh, 4 browser, 5/6 WeChat, 7 web app
        val list = arrayListOf<MenuItem>(
            BottomSheetMenuItem(this, 0, getString(R.string.forward), R.drawable.sdk_preview_ico_forward),
            BottomSheetMenuItem(this, 1, getString(R.string.favorite), R.drawable.sdk_preview_ico_collect),
            BottomSheetMenuItem(this, 5, getString(R.string.share_to_wechat), R.drawable.sg_preview_ico_wechat),
            BottomSheetMenuItem(this, 6, getString(R.string.share_to_wechat_timeline), R.drawable.sg_preview_ico_pyq),
            BottomSheetMenuItem(this, 2, getString(R.string.copy), R.drawable.sdk_preview_ico_copy),
            BottomSheetMenuItem(this, 3, getString(R.string.refresh), R.drawable.sdk_preview_ico_refresh),
            BottomSheetMenuItem(this, 4, getString(R.string.open_by_browser), R.drawable.sdk_preview_ico_safari)
        )

        (ServiceFactory.getInstance().options.appConfig).let {
            if (!it.share.shareToWechat) {
                list.removeAll { l -> l.itemId == 5 || l.itemId == 6 }
            }
        }
        // Captured and changed by the listener closure, so a successful install or uninstall flips
        // the action offered on the next tap.
        var webAppId: String? = null
        var installed = false
        var webAppMenuItem: BottomSheetMenuItem? = null
        intent.getStringExtra("EXTRA_WEB_APP")?.let {
            if (it.isNotEmpty()) {
                // A non-empty EXTRA_WEB_APP must be valid JSON, because the JSONObject constructor
                // throws otherwise.
                val js = JSONObject(it)
                webAppId = js.optString("appId")
                // optString returns an empty string when appId is missing, and this check then
                // leaves the web-app item out entirely.
                if (!webAppId.isNullOrEmpty()) {
                    installed = js.optBoolean("installed")
                    val installIndex = if (installed) {
                        R.string.fc_cancel_add_to_my_web_app
                    } else {
                        R.string.fc_add_to_my_web_app
                    }
                    webAppMenuItem = BottomSheetMenuItem(this,
                            7,
                            getString(installIndex),
                            R.drawable.fc_ic_add_to_my_web_app)
                    // Example: with WeChat enabled the ids are [0,1,5,6,2,3,4], and inserting at
                    // index 2 gives [0,1,7,5,6,2,3,4]. With WeChat disabled the result is
                    // [0,1,7,2,3,4].
                    list.add(2, webAppMenuItem!!)
                }
            }
        }
        // The sheet title shows the page URL, and items are laid out five per row.
        bottomSheet = BottomSheet.Builder(this)
                .setTitle(getString(R.string.webpage_provided_by, webViewFragment?.url))
                .setColumnCount(5)
                .setStyle(R.style.BottomSheetWebView)
                .setMenuItems(list)
                .grid()
                .setNegativeButton(getString(R.string.cancel))
                .setListener(SimpleBottomSheetListener { _, k, _ ->
                    when (k.itemId) {
                        // Forward: with previews on, it waits for the preview and sends a URL
                        // card. Otherwise it sends the captured URL as plain text. A failed
                        // preview is only logged.
                        0 -> {
                            if (ServiceFactory.getInstance().options.finoWebView.isUrlPreview) {
                                asyncIO(getPreview())
                                    .subscribe({ resp ->
                                        val msg = ForwardUrl(
                                            or(resp.title, url),
                                            resp.description,
                                            or(resp.url, url),
                                            resp.image,
                                            "",
                                            resp.domain,
                                            resp.url)
                                        // The forward manager is found by interface through
                                        // ARouter, and the card goes to the forward flow started
                                        // from this activity.
                                        ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(this, msg)
                                    }, {
                                        Log.e(TAG, "getUrlPreview, send as text.", it)
                                    })
                            } else {
                                ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(this, ForwardText(url))
                            }
                        }
                        // Favorite: with previews on, it saves a URL message built from the
                        // preview. Otherwise it saves a plain text message holding the captured
                        // URL.
                        1 -> {
                            if (ServiceFactory.getInstance().options.finoWebView.isUrlPreview) {
                                // Copies every preview field into the UrlMessage info, so the
                                // saved favorite keeps title, domain, image, description and
                                // proto.
                                val preview = getPreview().map {
                                    UrlMessage().apply {
                                        body = or(it.url, url)
                                        info = UrlInfo().apply {
                                            title = or(it.title, url)
                                            this.url = or(it.url, url)
                                            this.domain = it.domain
                                            image = it.image
                                            description = it.description
                                            proto = it.proto
                                        }
                                    }
                                }
                                asyncIO(preview)
                                    .subscribe({
                                        // Saves the message type and its JSON form. In this branch
                                        // both the third and fourth FileReq arguments are empty
                                        // strings.
                                        NetdiskService.favorite(this, FileReq(it.msgtype, it.toJson(),
                                                "", "", roomId = roomId))
                                    }, {
                                        Log.e(TAG, "favorite", it)
                                    })
                            } else {
                                val msg = Message().also {
                                        it.msgtype = Message.MSGTYPE_TEXT
                                        it.body = url
                                    }
                                // Wrapped in an Observable so the non-preview path is saved
                                // through the same asyncIO flow as the preview path.
                                asyncIO(Observable.just(msg))
                                    .subscribe({
                                        // Passes the current user id as the fourth FileReq
                                        // argument. The !! needs an active session, or it throws.
                                        NetdiskService.favorite(this, FileReq(it.msgtype, it.toJson(),
                                            "",
                                                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                                            roomId = roomId))
                                    }, {
                                        Log.e(TAG, "favorite", it)
                                    })
                            }
                        }
                        2 -> {
                            this.copyToClipboard(webViewFragment?.url.toString())
                        }
                        3 -> {
                            webViewFragment?.loadUrl(true)
                        }
                        4 -> {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            val uri = Uri.parse(webViewFragment?.url)
                            intent.data = uri
                            // resolveActivity returns null when no installed app handles
                            // ACTION_VIEW for this URI. A toast is then shown instead of calling
                            // startActivity.
                            val resolveId = intent.resolveActivity(packageManager)
                            if (resolveId != null) {
                                startActivity(intent)
                            } else {
                                val toast = Toast.makeText(this, "没有找到可启动应用", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                        5, 6 -> {
                            // Item 5 (share to WeChat) maps to scene 0, and item 6 (timeline) maps
                            // to scene 1.
                            val scene = if (k.itemId == 5) 0 else 1

                            if (ServiceFactory.getInstance().options.finoWebView.isUrlPreview) {
                                // Chains the preview request into a Glide bitmap load of the
                                // preview image and emits a (response, bitmap) pair.
                                val preview = getPreview().flatMap { resp ->
                                    Glide.with(this).asBitmap().load(resp.image).submit()
                                        .let {
                                            // fromFuture waits on the Glide future on the
                                            // subscribing thread. If the image load fails, the
                                            // bundled default image is used, so the share still
                                            // goes ahead.
                                            Observable.fromFuture(it)
                                                .onErrorReturnItem(BitmapFactory.decodeResource(resources, R.drawable.def_url_image))
                                                .map { resp to it }
                                        }
                                }
                                asyncIO(preview)
                                    .subscribe({ (resp, bitmap) ->
                                        ARouter.getInstance().navigation(WechatShareApi::class.java)?.let {
                                            it.shareUrlToWeChat(this, or(resp.url, url), or(resp.title, url),
                                                    resp.description.orEmpty(), bitmap, scene)
                                        }
                                    }, {
                                        Log.e(TAG, "getUrlPreview", it)
                                    })
                            } else {
                                // Without previews, the share uses the default image, the URL as
                                // both link and title, and a fixed description.
                                val bmpDefault = BitmapFactory.decodeResource(resources, R.drawable.def_url_image)
                                ARouter.getInstance().navigation(WechatShareApi::class.java)?.let {
                                    it.shareUrlToWeChat(this, url, url, "网页分享",
                                            bmpDefault, scene)
                                }
                            }
                        }
                        // Toggles the web app: when installed it uninstalls, otherwise it
                        // installs. It does nothing when no appId was parsed.
                        7 -> {
                            webAppId?.let { anId ->
                                if (anId.isNotEmpty()) {
                                    if (installed) {
                                        ARouter.getInstance().navigation(AppletService::class.java).let { service ->
                                            service.uninstallApp(anId).asyncIO().subscribe({
                                                // Updating the captured flag and the item title here
                                                // makes the next tap call installApp instead.
                                                installed = false
                                                webAppMenuItem?.setTitle(getString(R.string.fc_add_to_my_web_app))
                                                Toast.makeText(this, "已从我的网页应用中移除", Toast.LENGTH_SHORT).show()
                                            }, {
                                                Log.e(TAG, "uninstallApp : ${it.localizedMessage}")
                                                Toast.makeText(this, "从我的网页应用中移除失败", Toast.LENGTH_SHORT).show()
                                            })
                                        }
                                    } else {
                                        ARouter.getInstance().navigation(AppletService::class.java).let { service ->
                                            service.installApp(anId).asyncIO().subscribe({
                                                // Set only after installApp succeeds, so a failed
                                                // install leaves the item still offering to add.
                                                installed = true
                                                Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show()
                                                webAppMenuItem?.setTitle(getString(R.string.fc_cancel_add_to_my_web_app))
                                            }, {
                                                Log.e(TAG, "installApp : ${it.localizedMessage}")
                                                Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show()
                                            })
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Offers the result to the handler registered on webViewManager before the base class sees
        // it. Nothing happens there if no handler is set.
        ServiceFactory.getInstance().webViewManager.resultHandler?.handle(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the system choose the orientation for this screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Publishes this activity's fragment to the shared static so callJs and callJsByRaw reach
        // it.
        webFrag = webViewFragment
        title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // roomId is passed rather than the it parameter. Without a room id, room stays null and
        // only the show-option flag decides.
        val room = roomId?.let {
            ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(roomId)
        }
        // Skips the menu and sheet for encrypted or secret rooms, or when the caller turned
        // options off.
        if ((room != null && (room.isEncrypted || room.state.is_secret)) || !intent.getBooleanExtra(EXTRA_SHOW_OPTION, true)) return super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.fc_menu_more, menu)
        createBottomSheet()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Clears the shared reference, which turns later callJs calls into no-ops until another
        // instance is created.
        webFrag = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // If no onNewIntentHandler is registered, default key handling runs.
        return ServiceFactory.getInstance().webViewManager.onNewIntentHandler?.handleOnKeyDown(keyCode, event)
                ?: super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Runs after super, so the handler receives the new intent once the base class has
        // processed it.
        ServiceFactory.getInstance().webViewManager.onNewIntentHandler?.handle(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more -> {
                bottomSheet.show()
            }
            android.R.id.home -> finish()
            R.id.menu_refresh -> {
                webViewFragment?.loadUrl(true)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        // Returns true for the three ids handled above. Others go to super.
        return true
    }

    override fun slideBackDisable(): Boolean {
        return true
    }

    companion object {

        /**
         * A single reference shared by all instances. The most recently created instance wins, and
         * any instance's onDestroy clears it.
         */
        private var webFrag: WebViewFragment? = null

        private const val EXTRA_SHOW_OPTION = "EXTRA_SHOW_OPTION"

        private const val TAG = "WebViewActivity"

        @JvmStatic
        @JvmOverloads
        fun start(
            context: Context,
            url: String,
            title: String? = null,
            theme: Int = 0,
            roomId: String? = null,
            showOption : Boolean = true,
            webApp: String? = null
        ) {
            // The URL goes both as a top-level extra and inside the "args" bundle.
            val weIntent = Intent(context, WebViewActivity::class.java).putExtra("EXTRA_URL", url)
            val bundle = Bundle()
            bundle.putString("EXTRA_URL", url)

            context.startActivity(weIntent.putExtra("args", bundle)
                .putExtra("fragment", WebViewFragment::class.java.name)
                .putExtra("EXTRA_THEME", theme)
                .putExtra("title", title)
                .putExtra("EXTRA_ROOM_ID", roomId)
                .putExtra(EXTRA_SHOW_OPTION, showOption)
                .putExtra("EXTRA_WEB_APP", webApp))
        }

        @JvmStatic
        @JvmOverloads
        fun startForResult(activity: Activity, url: String, requestCode: Int, title: String? = null, theme: Int = 0) {
            val weIntent = Intent(activity, WebViewActivity::class.java).putExtra("EXTRA_URL", url)
            val bundle = Bundle()
            bundle.putString("EXTRA_URL", url)
            // Sets no room, show-option or web-app extras, so the menu is shown and has no web-app
            // item. The result returns to the calling activity's onActivityResult.
            activity.startActivityForResult(weIntent.putExtra("args", bundle).putExtra("EXTRA_THEME", theme).putExtra("title", title), requestCode)
        }

        @JvmStatic
        @JvmOverloads
        fun startForResult(fragment: Fragment, url: String, requestCode : Int, title: String? = null, theme: Int = 0) {
            val weIntent = Intent(fragment.context, WebViewActivity::class.java).putExtra("EXTRA_URL", url)
            val bundle = Bundle()
            bundle.putString("EXTRA_URL", url)
            // Same extras as the activity overload, but the result is delivered to the fragment.
            fragment.startActivityForResult(weIntent.putExtra("args", bundle).putExtra("EXTRA_THEME", theme).putExtra("title", title), requestCode)
        }

        fun startFeedback(context: Context, url: String, uri: String) {
            val bundle = Bundle().apply {
                putString("EXTRA_URL", url)
                // The feedback image URI travels only inside the "args" bundle, next to the URL.
                putString("EXTRA_FEEDBACK_IMAGE_URI", uri)
            }
            // Sets no theme or title extras, unlike the other start helpers.
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("EXTRA_URL", url)
                    .putExtra("args", bundle)
                    .putExtra("fragment", WebViewFragment::class.java.name))
        }

        @JvmStatic
        fun callJs(functionInJs: String, argument: String?, callback: com.github.lzyzsd.jsbridge.CallBackFunction?) {
            // Does nothing when no WebViewActivity currently holds the shared fragment reference.
            webFrag?.callJs(functionInJs, argument, callback)
        }

        @JvmStatic
        fun callJsByRaw(functionInJs: String, callBack: IWebViewManager.RawCallBack) {
            // Raw variant of callJs with the same shared-reference behavior.
            webFrag?.callJsByRaw(functionInJs, callBack)
        }
    }

}
