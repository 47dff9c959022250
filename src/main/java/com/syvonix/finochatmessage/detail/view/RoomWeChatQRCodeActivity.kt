/*
 * Shows a room's name, avatar and a server-provided QR code, and lets the user share that code to
 * WeChat or save it to the gallery. onCreate resolves the room from the "roomId" extra, fills the
 * header views, then loadQRCode fetches a sense id and has Glide load the QR image into ivQRCode
 * while keeping the same bitmap in qrCodeBitmap. The share and save actions draw off-screen
 * layouts into bitmaps, copying the avatar and name already on screen, so they rely on that header
 * and on qrCodeBitmap being filled first. Failures at each step end in onLoadFailed, which logs
 * and shows a toast.
 */
package com.syvonix.finochatmessage.detail.view

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.components.view.getBitmap
import com.syvonix.finochat.model.SenseIdReq
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.canShareApplet
import com.syvonix.finochat.widget.ShareWechatFragment
import com.syvonix.finochatmessage.R

import java.io.File
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_room_wechat_qrcode.*
import kotlinx.android.synthetic.main.layout_room_share_applet_post.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.util.Log

class RoomWeChatQRCodeActivity : BaseActivity() {

    companion object {
        private const val TAG = "RoomWeChatQRCodeActivity"
    }

    /**
     * Read lazily from the intent extra; it is null when the extra is missing, which then makes
     * the room lookup below come back null.
     */
    private val roomId by lazy {
        intent.getStringExtra("roomId")
    }

    /**
     * Null when there is no current session, no data handler or no matching room; onCreate
     * finishes the activity in that case, so later code treats it as non-null.
     */
    private val room: Room? by lazy {
        ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(roomId)
    }

    /**
     * Written only by Glide's onResourceReady, so it stays null until the QR image has loaded and
     * stays null if the load fails; createShareImage and saveQRCodeToPhone read null as "not
     * loaded yet".
     */
    private var qrCodeBitmap: Bitmap? = null

    /**
     * The inflated view is never attached to a window, so it is measured at exactly 200 by 160 dp
     * and laid out at the origin by hand; without these calls it would have zero size when turned
     * into a bitmap.
     */
    private fun createShareAppletImage(): Bitmap? {
        val rootView = LayoutInflater.from(this)
                .inflate(R.layout.layout_room_share_applet, llQRCode, false)
        rootView.find<ImageView>(R.id.avatar).setImageBitmap(ivAvatar.getBitmap())
        rootView.find<TextView>(R.id.name).text = tvName.text

        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(dip(200), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dip(160), View.MeasureSpec.EXACTLY))
        rootView.layout(0, 0, rootView.measuredWidth, rootView.measuredHeight)
        return rootView.getBitmap()
    }

    /**
     * Builds the full-screen poster used for the timeline share and for saving, sized to the
     * display's width and height in pixels; it returns null until the QR bitmap exists.
     */
    private fun createShareImage(): Bitmap? {
        val qrCode = qrCodeBitmap ?: return null

        val rootView = LayoutInflater.from(this)
                .inflate(R.layout.layout_room_share_applet_post, find<ViewGroup>(android.R.id.content), false)
        rootView.find<ImageView>(R.id.avatar).setImageBitmap(ivAvatar.getBitmap())
        rootView.find<TextView>(R.id.name).text = tvName.text
        // A room without a topic property passes null here.
        rootView.description.text = room?.roomTopicProperty?.topic
        rootView.qrCode.setImageBitmap(qrCode)

        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(resources.displayMetrics.heightPixels, View.MeasureSpec.EXACTLY))
        rootView.layout(0, 0, rootView.measuredWidth, rootView.measuredHeight)

        return rootView.getBitmap()
    }

    private fun loadQRCode() {
        // The query value is the URL-encoded JSON of roomId and staffId, so characters such as
        // braces and quotes become percent escapes (a "{" becomes "%7B"); onShareToWeChatFriends
        // builds the same encoded JSON for the mini program path.
        val value = "type=ENTER_ROOM&value=" + URLEncoder.encode(
                mapOf("roomId" to roomId, "staffId" to ServiceFactory.getInstance().sessionManager.currentSession?.myUserId).toJson(),
                Charsets.UTF_8.name()
        )

        onDestroyDisposer.add(
                apiService.getWechatSenseId(SenseIdReq(value))
                        .asyncIO()
                        .subscribe({ rsp ->
                            val url = RetrofitUtil.apiHost() + "wechat-service/wxa/qrcode/share?type=SWAN_IM"+
                                    "&senseId=${rsp.senseId}&path=pages/login/index"
                            // The header value is the current session's user id, read again at
                            // response time.
                            val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                                    .addHeader("X-Consumer-Custom-ID", ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                                    .build())

                            // Memory and disk caching are both switched off, so the QR image is
                            // fetched from the server every time instead of being reused from
                            // cache.
                            Glide.with(this)
                                    .applyDefaultRequestOptions(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                    .asBitmap()
                                    .load(glideUrl)
                                    .addListener(object : RequestListener<Bitmap> {
                                        // Returning false lets Glide still put the bitmap into
                                        // ivQRCode; the same bitmap is kept here for the share and
                                        // save actions.
                                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                            qrCodeBitmap = resource
                                            return false
                                        }

                                        // Passes the exception message to the activity's own
                                        // onLoadFailed; returning false leaves Glide's normal
                                        // failure handling for ivQRCode in place.
                                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                            this@RoomWeChatQRCodeActivity.onLoadFailed(e?.localizedMessage)
                                            return false
                                        }
                                    }).into(ivQRCode)
                        }, { e ->
                            onLoadFailed("getWechatSenseId")
                            // Reached when the sense id request fails, so no image request is
                            // made.
                            Log.e(TAG, "getWechatSenseId", e)
                        })
        )
    }

    /**
     * msg is only written to the debug log; the user always sees the same fixed toast text.
     */
    private fun onLoadFailed(msg: String? = null) {
        Log.d(TAG, " onLoadFailed : $msg")
        toast("二维码加载失败")
    }

    /**
     * When canShareApplet() is false this falls back to the poster image share with scene 0, while
     * the timeline button uses scene 1.
     */
    private fun onShareToWeChatFriends() {
        if (!canShareApplet()) {
            onShareToWeChatCircle(0)
            return
        }

        // Takes the first shareAppletParams entry whose shareType is "SWAN_IM"; if there is none,
        // the share stops below with the failure toast.
        val item = ServiceFactory.getInstance().options.swan.shareAppletParams.values
                .firstOrNull { value ->
                    value.params().shareType == "SWAN_IM"
                }

        val params = item?.params()
        val image = createShareAppletImage()

        if (params == null || image == null) {
            onLoadFailed()
            return
        }

        // Points the mini program at the same page and the same encoded room and staff JSON that
        // the QR code carries.
        val path = "pages/login/index" +
                "?type=ENTER_ROOM" +
                "&value=" +
                URLEncoder.encode(
                        mapOf("roomId" to roomId, "staffId" to ServiceFactory.getInstance().sessionManager.currentSession?.myUserId).toJson(),
                        Charsets.UTF_8.name()
                )

        // The ?. call skips the share without any message when navigation returns null.
        ARouter.getInstance().navigation(WechatShareApi::class.java)?.shareMiniProgramToWeChat(
                context = this,
                miniProgramId = params.miniProgramId,
                path = path,
                title = params.title,
                description = params.description,
                image = image,
                type = params.type
        )
    }

    /**
     * scene is passed straight to shareImageToWeChat; it is 0 from the friends fallback and 1 from
     * the timeline button.
     */
    private fun onShareToWeChatCircle(scene: Int) {
        val image = createShareImage()
        if (image == null) {
            onLoadFailed()
            return
        }

        ARouter.getInstance().navigation(WechatShareApi::class.java)?.shareImageToWeChat(this, image, scene)
    }

    /**
     * Checks qrCodeBitmap first; createShareImage tests the same field, so at this point it
     * returns a bitmap.
     */
    private fun saveQRCodeToPhone() {

        val image = qrCodeBitmap
        if (image == null) {
            onLoadFailed()
            return
        }

        val bitmap = createShareImage()

        checkPermissions(arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE), {

            // The file goes into a "qr" folder under the public DCIM directory and is named with
            // the current time in milliseconds plus ".jpg".
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
            val path = "$dir${File.separator}qr"
            val fileName = "${System.currentTimeMillis()}.jpg"

            val qrCode = File(path, fileName)

            // 保存二维码
            val saved = FileUtils.saveBitmap(qrCode, bitmap!!, Bitmap.CompressFormat.JPEG)
            // The toast and the media scanner broadcast only run when saveBitmap returns a file;
            // the broadcast lets gallery apps find the new image.
            if (saved != null) {
                toast("图片保存在：${saved.absolutePath}")

                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(qrCode)
                })
            }
        })
    }

    /**
     * Both targets are enabled; the friends option goes through the mini program path and the
     * timeline option shares the poster with scene 1.
     */
    private fun shareQRCode() {
        ShareWechatFragment(
                session = true,
                timeline = true,
                onShareToWeChatFriends = { onShareToWeChatFriends() },
                onShareToWeChatCircle = { onShareToWeChatCircle(1) }
        ).show(supportFragmentManager, "wechat")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_wechat_qrcode)
        initToolBar(toolbar, "微信二维码")

        // This early finish keeps every later room!! from running with no room.
        if (room == null) {
            toast(getString(R.string.invalid_channel))
            finish()
            return
        }

        tvName.text = RoomUtils.getRoomDisplayName(this, ServiceFactory.getInstance().sessionManager.currentSession, room)
        // The avatar is loaded into ivAvatar; the share images copy whatever bitmap ivAvatar holds
        // at the moment the user shares.
        ImageLoaders.roomAvatarLoader().load(this, ServiceFactory.getInstance().sessionManager.currentSession!!, room!!, ivAvatar)

        // 加载群二维码
        loadQRCode()

        tvShare.setOnClickListener {
            shareQRCode()
        }
        tvSaveToPhone.setOnClickListener {
            saveQRCodeToPhone()
        }
    }
}
