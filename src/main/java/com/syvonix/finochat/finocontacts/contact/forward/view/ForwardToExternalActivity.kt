/*
 * Shows a list of external share targets and forwards the message or text passed in the intent to
 * whichever one the user taps. onCreate reads the BaseForwardModel extra, initView builds the rows
 * from the share config, and initData registers with Weibo when that target is enabled. A tap
 * records currentForwardTarget and dispatches on the model: ForwardText is shared as plain text,
 * while ForwardContent is parsed as JSON, its msgtype is checked against that target's allowed
 * list, and it is routed to a per-type helper. Media helpers first get a local file from the
 * session's media cache, downloading it when absent. Success arrives either through the WeChat
 * callback or through onActivityResult, and in both cases the screen sets RESULT_OK and finishes.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.OtherShareApi
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.utility.utils.setActionBar
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbase.BaseResp

import java.io.File

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

/**
 * Launch it through start in the companion, which puts the BaseForwardModel parcelable under
 * FORWARD_KEY_BASE_MODEL. Without that extra, onCreate shows a toast and closes before any view is
 * built.
 */
class ForwardToExternalActivity : BaseActivity() {

    /**
     * Built the first time it is used, with no locking. Every show and dismiss below runs inside
     * runOnUiThread, so the dialog is only touched from the main thread.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this, getString(R.string.fc_is_loading))
    }
    /**
     * Each row is a pair of (string resource of the target's name, drawable resource of its icon).
     * The string id also serves as the key that onClick switches on.
     */
    private var adapter: BaseListAdapter<Pair<Int, Int>>? = null
    /**
     * Assigned in onCreate before initView runs. If the extra is missing, the activity finishes
     * without ever reading this field.
     */
    private lateinit var forwardModel: BaseForwardModel
    /**
     * Each forwardTo* entry point sets this before sharing, and onActivityResult reads it to
     * choose a result handler. It stays null until the first tap, so results that arrive earlier
     * are ignored.
     */
    private var currentForwardTarget: String? = null

    /**
     * Only an errCode of 0 counts as success and closes the screen with RESULT_OK. A non-zero
     * code, a cancel or a failure leaves the list open, so the user can try another target.
     */
    private val shareToWeChatCallback = object : WechatShareApi.ShareApiCallback<BaseResp> {
        override fun onSuccess(resp: BaseResp?) {
            if (resp?.errCode == 0) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        override fun onCancel() = Unit

        override fun onFailure(code: Int, error: String) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_forward_to_external)
        // Read into a nullable local first, so a missing or unparcelable extra can be handled
        // before the lateinit field is set.
        val forwardModel: BaseForwardModel? = intent.getParcelableExtra(FORWARD_KEY_BASE_MODEL)

        if (forwardModel == null) {
            toast(R.string.fc_forward_the_content_is_not_supported)
            finish()
            return
        }
        this.forwardModel = forwardModel
        setTitle(R.string.fc_forward_to_external)
        // initView must run before initData. The row list and the Weibo registration both read the
        // same share config, but only initData has side effects outside this screen.
        initView()
        initData()
    }

    private fun initView() {
        setActionBar(R.id.toolbar) {
            setDisplayHomeAsUpEnabled(true)
        }
        val rvList = findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = BaseListAdapter<Pair<Int, Int>>(DiffItemCallback())
        // Registers a single row layout. Binding fills the title from the target name and the icon
        // from the drawable resource.
        adapter.item(
                R.layout.finocontacts_item_forward_to_external,
                { BaseAdapter.ViewHolder(it) },
                { data, position ->
                    itemView.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.fc_forward_to_where, getString(data.first))
                    itemView.findViewById<ImageView>(R.id.ivIcon).setBackgroundResource(data.second)
                    // Hides the divider under the last row only. With three rows, only position 2
                    // loses its divider.
                    if (position == adapter.itemCount - 1) {
                        itemView.findViewById<View>(R.id.divider).visibility = View.GONE
                    }

                },
                onClick = { data, _ ->
                    when (data.first) {
                        R.string.fc_wechat -> forwardToWeChat()
                        R.string.fc_weibo -> forwardToWeiBo()
                        R.string.fc_qq -> forwardToQQ()
                    }
                }
        )
        // WeChat is always added first. Weibo and QQ are appended only when their config flags are
        // on, so with both flags false the list holds a single WeChat row.
        val list = ArrayList<Pair<Int, Int>>()
        val appConfig = ServiceFactory.getInstance().options.appConfig
        val config = appConfig.share
        list.add(R.string.fc_wechat to R.drawable.finocontacts_ic_forward_to_wechat)
        if (config.shareToWeibo) {
            list.add(R.string.fc_weibo to R.drawable.finocontacts_ic_forward_to_weibo)
        }
        if (config.shareToQQ) {
            list.add(R.string.fc_qq to R.drawable.finocontacts_ic_forward_to_qq)
        }
        adapter.submitList(list)
        rvList.adapter = adapter
        this.adapter = adapter
    }

    /**
     * Weibo registration happens only when Weibo sharing is enabled. If no OtherShareApi is
     * routed, navigation returns null and the call is skipped.
     */
    private fun initData() {
        val config = ServiceFactory.getInstance().options.appConfig
        if (config.share.shareToWeibo) {
            ARouter.getInstance().navigation(OtherShareApi::class.java)?.registerAppToWeiBo(this)
        }
    }

    /**
     * The target is recorded before any early return. That way a later activity result is
     * attributed to WeChat even if nothing was shared.
     */
    private fun forwardToWeChat() {
        currentForwardTarget = FORWARD_TARGET_WE_CHAT
        val forwardMode = forwardModel
        when (forwardMode) {
            is ForwardContent -> {
                // A null or empty content string parses to null and produces the "not supported"
                // toast.
                val element = gson.fromJson(forwardMode.content, JsonObject::class.java)
                if (element == null) {
                    noticeNotSupport(R.string.fc_wechat)
                    return
                }

                // Accepts either a whole event that wraps its payload in a "content" object, or
                // the bare content object itself.
                val content = if (element.has("content")) element.getAsJsonObject("content") else element
                // If no msgtype can be read, the method returns silently, with no toast.
                val msgType = JsonUtils.getMessageMsgType(content) ?: return

                // WeChat's allow-list is the only one that includes m.file. The Weibo and QQ lists
                // below stop at m.video.
                if (arrayOf("m.text", "m.alert", "m.emote", "m.url", "m.image",
                                "m.video", "m.file").asList().contains(msgType)) {
                    forwardToWeChat(msgType, content)
                } else {
                    noticeNotSupport(R.string.fc_wechat)
                }
            }
            is ForwardText -> {
                forwardTextToWeChat(forwardMode.text)
            }
            else -> noticeNotSupport(R.string.fc_wechat)
        }
    }

    /**
     * Same flow as forwardToWeChat, but with Weibo's shorter allow-list, so a file message gets
     * the unsupported toast here.
     */
    private fun forwardToWeiBo() {
        currentForwardTarget = FORWARD_TARGET_WEI_BO
        val forwardMode = forwardModel
        when (forwardMode) {
            is ForwardContent -> {
                val element = gson.fromJson(forwardMode.content, JsonObject::class.java)
                if (element == null) {
                    noticeNotSupport(R.string.fc_weibo)
                    return
                }

                val content = if (element.has("content")) element.getAsJsonObject("content") else element
                val msgType = JsonUtils.getMessageMsgType(content) ?: return

                if (arrayOf("m.text", "m.alert", "m.emote", "m.url", "m.image",
                                "m.video").asList().contains(msgType)) {
                    forwardToWeiBo(msgType, content)
                } else {
                    noticeNotSupport(R.string.fc_weibo)
                }
            }
            is ForwardText -> {
                forwardTextToWeiBo(forwardMode.text)
            }
            else -> noticeNotSupport(R.string.fc_weibo)
        }
    }

    /**
     * Same flow as the Weibo path, using QQ's allow-list and helpers.
     */
    private fun forwardToQQ() {
        currentForwardTarget = FORWARD_TARGET_QQ
        val forwardMode = forwardModel
        when (forwardMode) {
            is ForwardContent -> {
                val element = gson.fromJson(forwardMode.content, JsonObject::class.java)
                if (element == null) {
                    noticeNotSupport(R.string.fc_qq)
                    return
                }

                val content = if (element.has("content")) element.getAsJsonObject("content") else element
                val msgType = JsonUtils.getMessageMsgType(content) ?: return

                if (arrayOf("m.text", "m.alert", "m.emote", "m.url", "m.image",
                                "m.video").asList().contains(msgType)) {
                    forwardToQQ(msgType, content)
                } else {
                    noticeNotSupport(R.string.fc_qq)
                }
            }
            is ForwardText -> {
                forwardTextToQQ(forwardMode.text)
            }
            else -> noticeNotSupport(R.string.fc_qq)
        }
    }

    /**
     * A null text is sent as an empty string. Only this path reports back through
     * shareToWeChatCallback.
     */
    private fun forwardTextToWeChat(text: String?) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.apply {
            shareTextToWeChat(this@ForwardToExternalActivity, text ?: "", 0, shareToWeChatCallback)
        }
    }

    /**
     * Passes the text as the named body argument. The share API's other parameters keep their
     * defaults.
     */
    private fun forwardTextToWeiBo(text: String?) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            shareMessageToWeiBo(body = text ?: "")
        }
    }

    /**
     * The same text is passed for two parameters, and null is passed through unchanged.
     */
    private fun forwardTextToQQ(text: String?) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            shareImageTextToQQ(this@ForwardToExternalActivity, text, text)
        }
    }

    /**
     * Routes by msgtype to a helper for each kind of message. Any type without a branch is dropped
     * without feedback.
     */
    private fun forwardToWeChat(msgType: String, element: JsonElement) {
        when (msgType) {
            "m.file", "m.image", "m.video" -> forwardFileToWeChat(element)
            "m.text", "m.alert", "m.emote" -> forwardTextToWeChat(element)
            "m.url" -> forwardUrlToWeChat(element)
            "m.location" -> forwardLocationToWeChat(element)
            "fc.applet" -> forwardAppletToWeChat(element)
            else -> Unit
        }
    }

    private fun forwardToWeiBo(msgType: String, element: JsonElement) {
        when (msgType) {
            "m.text", "m.alert", "m.emote" -> forwardTextToWeiBo(element)
            "m.image", "m.video" -> forwardFileToWeiBo(element)
            "m.url" -> forwardUrlToWeiBo(element)
            else -> Unit
        }
    }

    private fun forwardToQQ(msgType: String, element: JsonElement) {
        when (msgType) {
            "m.text", "m.alert", "m.emote" -> forwardTextToQQ(element)
            "m.image", "m.video" -> forwardFileToQQ(element)
            "m.url" -> forwardUrlToQQ(element)
            else -> Unit
        }
    }

    /**
     * Looks for a file in three places, in this order: an existing copy in public Downloads, then
     * the media cache (copied to Downloads), then a fresh download that is copied once it
     * completes. The local share sends video to QZone and images to QQ, by absolute path; any
     * other msgtype does nothing.
     */
    private fun forwardFileToQQ(element: JsonElement) {
        val msgBody = JsonUtils.toFileMessage(element)
        fun share(f: File) {
            val share = ARouter.getInstance().navigation(OtherShareApi::class.java) ?: return
            when (msgBody.msgtype) {
                "m.video" -> {
                    share.shareToQZone(this, null, f.absolutePath)
                }
                "m.image" -> {
                    share.shareImageToQQ(this, f.absolutePath)
                }
            }
        }

        // Asks for WRITE_EXTERNAL_STORAGE before copying into public Downloads. The file is named
        // from the URL alone, which matches the name checked below, so a later forward can reuse
        // it. share runs only when saveFileTo returns a file.
        fun saveToExternal(f: File) {
            checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                FileUtils.saveFileTo(f, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileNameOf(null, msgBody.url))?.also {
                    share(it)
                }
            })
        }

        // Reuse a copy already exported to the public Downloads folder
        val downloadDirectory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileNameOf(null, msgBody.url))
        // The length check makes an empty file left in Downloads fall through to the cache or
        // download path instead of being shared.
        if (downloadDirectory.exists() && downloadDirectory.length() > 0) {
            share(downloadDirectory)
            return
        }

        // A current session must exist. The media cache and the homeserver config used for the
        // download both come from it.
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val mediasCache = session.mediasCache
        val config = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.homeServerConfig
        // Returns null when this URL and mimetype are not cached yet, which leads to the download
        // below.
        val cacheFile = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
        if (cacheFile != null) {
            saveToExternal(cacheFile)
            return
        }

        // The listener shows the loading dialog when the download starts. On completion it
        // dismisses the dialog, looks the file up in the cache again and hands it to
        // saveToExternal.
        val downloadId = mediasCache.downloadMedia(this,
                config,
                msgBody.url,
                msgBody.info.mimetype,
                msgBody.file,
                object : IMXMediaDownloadListener {
                    override fun onDownloadComplete(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                        }
                        val f = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
                        saveToExternal(f)
                    }

                    override fun onDownloadError(downloadId: String?, e: JsonElement?) {}

                    override fun onDownloadCancel(downloadId: String?) {}

                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {}

                    override fun onDownloadStart(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                    }
                })
        // Progress changes are ignored
        val localFileListener: (Boolean) -> Unit = {
        }
        val mediaDownloadStartListener = object : MXMediaDownloadListener() {
            override fun onDownloadStart(downloadId: String?) {
                localFileListener.invoke(true)
            }

            override fun onDownloadError(downloadId: String?, jsonElement: JsonElement) {
                localFileListener.invoke(false)
            }

            override fun onDownloadComplete(downloadId: String?) {
                localFileListener.invoke(false)
            }
        }
        if (mediasCache.getProgressValueForDownloadId(downloadId) >= 0) {
            mediasCache.addDownloadListener(downloadId, mediaDownloadStartListener)
        }
    }

    /**
     * Deserialises the content into a Message and forwards the result of its dsbody(). If the
     * parse returns null, the text passed on is null.
     */
    private fun forwardTextToQQ(element: JsonElement) {
        val msgBody = gson.fromJson(element, Message::class.java)
        forwardTextToQQ(msgBody?.dsbody())
    }

    /**
     * Same conversion as the QQ version; the resulting text then goes through the WeChat text
     * share and its callback.
     */
    private fun forwardTextToWeChat(element: JsonElement) {
        val msgBody = gson.fromJson(element, Message::class.java)
        forwardTextToWeChat(msgBody?.dsbody())
    }

    private fun forwardTextToWeiBo(element: JsonElement) {
        val msgBody = gson.fromJson(element, Message::class.java)
        forwardTextToWeiBo(msgBody?.dsbody())
    }

    /**
     * Shares the link with a bundled default image as its thumbnail, and sends empty strings for
     * any missing url, title or description. If the message has no info, nothing is shared.
     */
    private fun forwardUrlToWeChat(element: JsonElement) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.apply {
            val msgBody = JsonUtils.toUrlMessage(element)
            msgBody?.info?.apply {
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.def_url_image)
                shareUrlToWeChat(this@ForwardToExternalActivity, url
                        ?: "", title ?: "", description ?: "", bitmap, 0, shareToWeChatCallback)
            }
        }
    }

    /**
     * The info's image is passed through unchanged, while missing title, description and url
     * become empty strings.
     */
    private fun forwardUrlToQQ(element: JsonElement) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            val msgBody = JsonUtils.toUrlMessage(element)
            msgBody?.info?.apply {
                shareImageTextToQQ(this@ForwardToExternalActivity, title
                        ?: "", description ?: "", url ?: "", image)
            }
        }
    }

    /**
     * Title, description and url are passed by position, in that order, with empty strings for
     * missing values.
     */
    private fun forwardUrlToWeiBo(element: JsonElement) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            val msgBody = JsonUtils.toUrlMessage(element)
            msgBody?.info?.apply {
                shareMessageToWeiBo(title ?: "", description ?: "", url ?: "")
            }
        }
    }

    /**
     * Uses the media cache first and downloads on a miss, the same as the QQ path, but with no
     * copy to Downloads and no storage permission request.
     */
    private fun forwardFileToWeChat(element: JsonElement) {
        val msgBody = JsonUtils.toFileMessage(element)
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val mediasCache = session.mediasCache

        val config = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.homeServerConfig

        // Copies the file into its own directory under a name taken from the message body, falling
        // back to the URL. It then exposes the copy through a content Uri and opens a chooser
        // restricted to the WeChat package.
        fun createSystemShareChooser(f: File, mimeType: String, title: String) {
            val activity: Activity = this@ForwardToExternalActivity
            val copyFile = FileUtils.saveFileTo(f, f.parentFile, fileNameOf(msgBody.body, msgBody.url))
            val fileUri = FileUtils.toContentUri(this, copyFile!!)
            // From API 24 on, file access goes through a content Uri. This grants the receiving
            // package read access to it, and the intent flag below does the same for the chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                grantUriPermission(PACKAGE_WE_CHAT, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val intent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, fileUri)
                setPackage(PACKAGE_WE_CHAT)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                type = if (mimeType.startsWith("audio/")) "application/octet-stream" else mimeType
            }
            activity.startActivity(Intent.createChooser(intent, title))
        }

        fun share(f: File) {
            when (msgBody.msgtype) {
                "m.image" -> {
                    // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. Larger images go through
                    // the system chooser; smaller ones are decoded to a bitmap and sent through
                    // the share SDK with the result callback.
                    if (f.length() > 10 * 1024 * 1024) {
                        createSystemShareChooser(f, "image/*", "分享图片")
                        return
                    }
                    ARouter.getInstance().navigation(WechatShareApi::class.java)?.apply {
                        shareImageToWeChat(this@ForwardToExternalActivity, BitmapFactory.decodeFile(f.absolutePath), 0, shareToWeChatCallback)
                    }
                }
                "m.video" -> {
                    createSystemShareChooser(f, "video/*", "分享视频")
                }
                else -> {
                    createSystemShareChooser(f, mimeType = FileUtils.getMimeType(this, FileUtils.toContentUri(this, f))
                            ?: "*/*", title = "分享文件")
                }
            }
        }

        // A cache hit shares immediately. A miss starts the download, whose listener calls share
        // once the file is in the cache.
        val cacheFile = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
        if (cacheFile != null) {
            share(cacheFile)
            return
        }

        val downloadId = mediasCache.downloadMedia(this,
                config,
                msgBody.url,
                msgBody.info.mimetype,
                msgBody.file,
                object : IMXMediaDownloadListener {
                    override fun onDownloadComplete(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                        }
                        val f = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
                        share(f)
                    }

                    override fun onDownloadError(downloadId: String?, e: JsonElement?) {}

                    override fun onDownloadCancel(downloadId: String?) {}

                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {}

                    override fun onDownloadStart(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                    }
                })
        // Progress changes are ignored
        val localFileListener: (Boolean) -> Unit = {
        }
        val mediaDownloadStartListener = object : MXMediaDownloadListener() {
            override fun onDownloadStart(downloadId: String) {
                localFileListener.invoke(true)
            }

            override fun onDownloadError(downloadId: String, jsonElement: JsonElement) {
                localFileListener.invoke(false)
            }

            override fun onDownloadComplete(downloadId: String) {
                localFileListener.invoke(false)
            }
        }
        if (mediasCache.getProgressValueForDownloadId(downloadId) >= 0) {
            mediasCache.addDownloadListener(downloadId, mediaDownloadStartListener)
        }
    }

    /**
     * Only video and image are handled. Video is shared by file path, and an image is decoded to a
     * bitmap first.
     */
    private fun forwardFileToWeiBo(element: JsonElement) {
        val msgBody = JsonUtils.toFileMessage(element)
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val mediasCache = session.mediasCache

        val config = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.homeServerConfig

        // If no OtherShareApi is routed, the method returns without sharing.
        fun share(f: File) {
            val share = ARouter.getInstance().navigation(OtherShareApi::class.java) ?: return
            when (msgBody.msgtype) {
                "m.video" -> {
                    share.shareMessageToWeiBo(path = f.absolutePath)
                }
                "m.image" -> {
                    share.shareMessageToWeiBo(bitmap = BitmapFactory.decodeFile(f.absolutePath))
                }
            }
        }

        // Same cache-then-download order as the other file paths. No loading dialog is shown when
        // the file is already cached.
        val cacheFile = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
        if (cacheFile != null) {
            share(cacheFile)
            return
        }

        val downloadId = mediasCache.downloadMedia(this,
                config,
                msgBody.url,
                msgBody.info.mimetype,
                msgBody.file,
                object : IMXMediaDownloadListener {
                    override fun onDownloadComplete(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                        }
                        val f = mediasCache.mediaCacheFile(msgBody.url, msgBody.info.mimetype)
                        share(f)
                    }

                    override fun onDownloadError(downloadId: String?, e: JsonElement?) {}

                    override fun onDownloadCancel(downloadId: String?) {}

                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {}

                    override fun onDownloadStart(downloadId: String?) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                    }
                })
        // Progress changes are ignored
        val localFileListener: (Boolean) -> Unit = {
        }
        val mediaDownloadStartListener = object : MXMediaDownloadListener() {
            override fun onDownloadStart(downloadId: String) {
                localFileListener.invoke(true)
            }

            override fun onDownloadError(downloadId: String, jsonElement: JsonElement) {
                localFileListener.invoke(false)
            }

            override fun onDownloadComplete(downloadId: String) {
                localFileListener.invoke(false)
            }
        }
        if (mediasCache.getProgressValueForDownloadId(downloadId) >= 0) {
            mediasCache.addDownloadListener(downloadId, mediaDownloadStartListener)
        }
    }

    /**
     * Passes longitude before latitude, in the order the share API's parameters expect.
     */
    private fun forwardLocationToWeChat(element: JsonElement) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.apply {
            val msgBody = JsonUtils.toLocationMessage(element)
            msgBody?.info?.apply {
                shareLocationToWeChat(this@ForwardToExternalActivity, longitude, latitude, 0)
            }
        }
    }

    /**
     * Sends the applet's title, description, id and page URL, with a bundled default image as the
     * thumbnail. The page URL fills two parameters, and "SESSION", "RELEASE" and false are passed
     * as fixed values.
     */
    private fun forwardAppletToWeChat(element: JsonElement) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.apply {
            val msgBody = JsonUtils.toAppletMessage(element)
            msgBody?.info?.apply {
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.def_url_image)
                shareMiniProgramToWeChat(this@ForwardToExternalActivity,
                        "SESSION",
                        appTitle,
                        appDescription,
                        bitmap,
                        appId,
                        "RELEASE",
                        appStartParams.pageURL,
                        appStartParams.pageURL,
                        false,
                        object : WechatShareApi.ShareApiCallback<Any> {
                            override fun onSuccess(resp: Any?) {

                            }

                            override fun onCancel() {

                            }

                            override fun onFailure(code: Int, error: String) {

                            }
                        })
            }
        }
    }

    /**
     * Returns the last path component of name, or of fallback when name yields nothing usable. For
     * example, name "docs/report.pdf" gives "report.pdf". With a null name and a fallback of
     * "a/b/c", the result is "c". A name of ".." falls back, a fallback of ".." gives "", and if
     * both are null the result is "".
     */
    private fun fileNameOf(name: String?, fallback: String?): String {
        val fileName = File(name ?: "").name
        if (fileName.isNotEmpty() && fileName != "." && fileName != "..") {
            return fileName
        }
        val fallbackName = File(fallback ?: "").name
        return if (fallbackName == "." || fallbackName == "..") "" else fallbackName
    }

    /**
     * Formats the target's display name into a shared "not supported" message, so all three
     * targets use one string.
     */
    private fun noticeNotSupport(@StringRes whereRes: Int) {
        toast(getString(R.string.fc_forward_the_content_to_where_is_not_supported, getString(whereRes)))
    }

    /**
     * Hands the result to the share API. On success the screen sets RESULT_OK and finishes. A
     * failure shows a toast only when there is a non-empty error, and a cancel keeps the list
     * open.
     */
    private fun onWeiBoActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            onWeiBoActivityResult(requestCode, resultCode, data, object : WechatShareApi.ShareApiCallback<Any> {
                override fun onFailure(code: Int, error: String) {
                    if (error.isNotEmpty()) {
                        toast(error)
                    }
                }

                override fun onSuccess(resp: Any?) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onCancel() {
                }

            })
        }
    }

    /**
     * Same handling as the Weibo result, delegated to the QQ result parser.
     */
    private fun onQQShareActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ARouter.getInstance().navigation(OtherShareApi::class.java)?.apply {
            onQQShareActivityResult(requestCode, resultCode, data, object : WechatShareApi.ShareApiCallback<Any> {
                override fun onFailure(code: Int, error: String) {
                    if (error.isNotEmpty()) {
                        toast(error)
                    }
                }

                override fun onSuccess(resp: Any?) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onCancel() {
                }

            })
        }
    }

    /**
     * Routes by the last tapped target. WeChat results arrive through shareToWeChatCallback, so
     * they fall into the else branch here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (currentForwardTarget) {
            FORWARD_TARGET_WEI_BO -> {
                onWeiBoActivityResult(requestCode, resultCode, data)
            }
            FORWARD_TARGET_QQ -> {
                onQQShareActivityResult(requestCode, resultCode, data)
            }
            else -> Unit
        }
    }

    companion object {
        private const val PACKAGE_WE_CHAT = "com.tencent.mm"
        private const val FORWARD_TARGET_WE_CHAT = "WeChat"
        private const val FORWARD_TARGET_WEI_BO = "WeiBo"
        private const val FORWARD_TARGET_QQ = "QQ"
        private const val FORWARD_KEY_BASE_MODEL = "FORWARD_KEY_BASE_MODEL"
        /**
         * Without a requestCode, the caller gets no result. With one, RESULT_OK comes back only
         * after a share that the handlers above report as successful.
         */
        fun start(activity: Activity, forwardModel: BaseForwardModel, requestCode: Int? = null) {
            if (requestCode == null) {
                activity.startActivity<ForwardToExternalActivity>(FORWARD_KEY_BASE_MODEL to forwardModel)
            } else {
                activity.startActivityForResult<ForwardToExternalActivity>(requestCode, FORWARD_KEY_BASE_MODEL to forwardModel)
            }

        }
    }
}
