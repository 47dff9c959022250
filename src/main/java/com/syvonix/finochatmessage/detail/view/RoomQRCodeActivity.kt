/*
 * Shows a QR code that lets others join a chat room, and offers to share it, save it, or forward
 * the room as a text link. onCreate checks the room id and room, fills in the name and avatar,
 * then calls loadQRCode. loadQRCode builds a JSON join payload on an IO thread and encodes it with
 * ZXing. It draws the room avatar into the center, stores the result in mBitmap and shows it in
 * ivQRCode. Sharing and saving both take a snapshot of the llQRCode layout rather than the bare
 * bitmap. Sharing reads a per-user, per-room cache file, while saving writes to public storage on
 * a background thread, with separate paths for Android Q and above and for older versions.
 */
package com.syvonix.finochatmessage.detail.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.components.content.getShareIntents
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.components.view.copyOfDrawingCache
import com.syvonix.finochat.components.view.getBitmap
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.qrcode.QrCodeModel
import com.syvonix.finochat.model.qrcode.RoomAddingPayload
import com.syvonix.finochat.model.share.ShareIntentWrapper
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.implement.GlideUriCache
import com.syvonix.finochat.repository.image.loader.utils.roomavatar.RoomAvatarHelper
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.widget.ShareViewHolder
import com.syvonix.finochatmessage.R
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.kennyc.bottomsheet.BottomSheet
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.EnumMap
import java.util.Locale
import kotlinx.android.synthetic.main.fc_activity_room_qr_code.*
import org.jetbrains.anko.alert
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.message.Signal
import org.gallarel.androidsdk.util.Log
import org.gallarel.androidsdk.util.StorageHelper

@SuppressLint("CheckResult")
class RoomQRCodeActivity : BaseActivity() {

    /**
     * Read lazily from the launching intent. onCreate finishes the activity when it is null or
     * blank, so later code can rely on it being set.
     */
    private val roomId: String? by lazy { intent.getStringExtra(EXTRA_ROOM_ID) }

    /**
     * Resolved through the current session's data handler and null when there is no session or no
     * such room. onCreate finishes on null, which is why later code uses room!!.
     */
    private val room: Room? by lazy {
        ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(
            roomId
        )
    }

    private val loadingDialog by lazy {
        LoadingDialog(this, getString(R.string.fc_is_loading))
    }

    /**
     * Resolves to <app file dir>/RoomQRCode/<myUserId>/<roomId>, keeping cached codes apart per
     * user and per room. The !! means a current session must exist when this is first read, which
     * happens from shareQRCode.
     */
    private val qrCodeDirectory by lazy {
        File(
            File(File(StorageHelper.createFileDir(this), FIN_QR_CODE_DIRECTORY), ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId),
            roomId
        )
    }

    /**
     * Turns off Glide's memory and disk caching for the generated QR image loaded into ivQRCode.
     */
    private val requestOptions: RequestOptions =
        RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)

    /**
     * Built on the first share and reused by later shares.
     */
    private var shareBottomSheet: BottomSheet? = null

    private var moreBottomSheet: BottomSheet? = null

    /**
     * Set only when loadQRCode succeeds. shareQRCode treats null as "not loaded yet" and reports
     * failure.
     */
    private var mBitmap: Bitmap? = null

    /**
     * Draws logo onto src in place and returns src itself. When either bitmap is null, src is
     * returned unchanged, and drawing errors are swallowed so the plain code is still returned.
     */
    private fun addLogoToQRCode(src: Bitmap?, logo: Bitmap?): Bitmap? {
        if (src == null || logo == null) {
            return src
        }

        //获取图片的宽高
        val srcWidth = src.width
        val srcHeight = src.height
        val logoWidth = logo.width
        val logoHeight = logo.height
        // The factor makes the logo a fifth of the code's width. For a 300 px code and a 200 px
        // logo, scaleSize = 300 / 5 / 200 = 0.3. The logo is placed at (300 - 200) / 2 = 50 and
        // scaled about the center at 150, so it ends up spanning 120 to 180, a 60 px square in the
        // middle.
        val scaleSize = srcWidth / 5f / logoWidth
        try {
            val canvas = Canvas(src)
            canvas.scale(scaleSize, scaleSize, (srcWidth shr 1).toFloat(), (srcHeight shr 1).toFloat())
            canvas.drawBitmap(
                logo,
                ((srcWidth - logoWidth) shr 1).toFloat(),
                ((srcHeight - logoHeight) shr 1).toFloat(),
                null
            )
            canvas.save()
            canvas.restore()
        } catch (e: Exception) {
        }

        return src
    }

    /**
     * Only checks that a bitmap exists. What gets written to qrCodeDirectory/<roomId>.jpg is a
     * snapshot of the llQRCode layout, and shareQRCode then looks for that exact file.
     */
    private fun cacheQRCode(bitmap: Bitmap?) {
        if (null == bitmap) return

        val file = File(qrCodeDirectory, roomId + PICTURE_FORMAT)
        FileUtils.saveBitmap(file, llQRCode.getBitmap()!!, Bitmap.CompressFormat.JPEG)
    }

    @SuppressLint("CheckResult")
    private fun copyUrl() {
        // Confirms before forwarding. Cancel only closes the dialog, and the positive button sends
        // the channel name as forwarded text.
        alert(
            messageResource = R.string.fc_paste_to_friend_tip,
            titleResource = R.string.fc_channel_url_copied
        ) {
            negativeButton(R.string.cancel) { moreBottomSheet?.dismiss() }
            positiveButton(com.syvonix.finochat.sdkcommon.R.string.fc_go_to_paste) {
                val channelName = tvName.text
                val obj = JsonObject().apply {
                    addProperty("inviter", ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                    addProperty("roomId", roomId)
                }
                // Marks the whole name, from index 0 to its length, with a "#" signal carrying the
                // inviter and roomId JSON. The forwarded text therefore points at this room.
                val signal = Signal("#", obj, 0, channelName.length)
                val forwardText = ForwardText(channelName.toString(), listOf(signal))
                ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(this@RoomQRCodeActivity, forwardText)
                moreBottomSheet?.dismiss()
            }
            show()
        }
    }

    private fun loadQRCode() {
        // The expiry is seven days from now at 00:00:00. For example, opened at 15:20 on the 3rd,
        // it becomes 00:00:00 on the 10th. MILLISECOND is not reset, so timeInMillis keeps the
        // current sub-second part.
        val c = Calendar.getInstance()
        c.add(Calendar.DATE, 7)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        val dateFormat =
            SimpleDateFormat(getString(R.string.date_pattern), Locale.getDefault())
        val dateString = dateFormat.format(c.time)
        // The shown date and the encoded timestamp both come from c, so the visible expiry matches
        // the payload.
        tvScan2.text = getString(R.string.fc_scan_to_join_channel_time, dateString)

        Observable
            .create<Bitmap> { emitter ->
                val options = ServiceFactory.getInstance().options
                val url = Uri.parse(options.apiURL)
                val host = url.host
                val timestamp = c.timeInMillis
                // SHARE rooms set isShare and also count as public. PUBLIC rooms are public only,
                // and every other type encodes as "private_chat".
                val isShare = room?.channelType == ChannelType.SHARE
                val channelType = room?.channelType
                val isPublic = channelType == ChannelType.PUBLIC || channelType == ChannelType.SHARE
                // The payload is serialized to a JSON string and embedded in QrCodeModel, and that
                // whole model is serialized again below. The QR text is therefore JSON that
                // contains a JSON string.
                val roomAdding = QrCodeModel(
                    1,
                    "roomAdding",
                    RoomAddingPayload(
                        roomId,
                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                        host,
                        timestamp,
                        isShare,
                        if (isPublic) "public_chat" else "private_chat"
                    ).toJson()
                )
                val json = roomAdding.toJson()

                val picOptions = BitmapFactory.Options()
                picOptions.outWidth = 50 // 设置图片的最大宽度
                picOptions.outHeight = 50 // 设置图片的最大高度
                // The avatar is decoded without an alpha channel, matching the RGB_565 QR bitmap
                // it is drawn into.
                picOptions.inPreferredConfig = Bitmap.Config.RGB_565

                val avatarUrl = room?.avatarUrl
                // Without an avatar URL, RoomAvatarHelper builds an avatar file from up to four
                // members and the emitter is finished inside its callback. With a URL, the image
                // is fetched synchronously.
                if (avatarUrl.isNullOrBlank()) {
                    val members = RoomSummaryUtils.getRoomMembersForBuildAvatar(room, 4)
                    RoomAvatarHelper(applicationContext, room!!, members).load(object : RoomAvatarHelper.RoomAvatarListener {
                        override fun onReady(result: File?) {
                            // With no avatar file, a plain QR code without a logo is emitted, and
                            // an error is raised only if encoding itself fails.
                            if (result == null) {
                                val bitmap = syncEncodeQRCode(json, 300, Color.BLACK, Color.WHITE, null)
                                if (bitmap == null) {
                                    emitter.onError(Throwable("Both Room avatar and QrCode are null."))
                                } else {
                                    emitter.onNext(bitmap)
                                    emitter.onComplete()
                                }
                                return
                            }
                            val picPath = result.absolutePath
                            val avatarBitmap = BitmapFactory.decodeFile(picPath, picOptions)
                            val bitmap = syncEncodeQRCode(json, 300, Color.BLACK, Color.WHITE, avatarBitmap)
                            if (bitmap == null) {
                                emitter.onError(Throwable("QrCode is null."))
                            } else {
                                emitter.onNext(bitmap)
                                emitter.onComplete()
                            }
                        }
                    })
                } else {
                    // The blocking get() is acceptable because the work runs on Schedulers.io().
                    // If the fetch throws, Observable.create routes the exception to the error
                    // handler.
                    val bitmap = Glide.with(this).asBitmap().load(GlideUriCache.getUrl(avatarUrl)).submit(200, 200).get()
                    val qrCode = syncEncodeQRCode(json, 300, Color.BLACK, Color.WHITE, bitmap)
                    if (qrCode == null) {
                        emitter.onError(Throwable("QrCode is null."))
                    } else {
                        emitter.onNext(qrCode)
                        emitter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribe({ bitmap ->
                mBitmap = bitmap
                Glide.with(this).setDefaultRequestOptions(requestOptions).asBitmap()
                    .load(bitmap)
                    .into(ivQRCode)
            }, {
                // On failure the error is only logged and mBitmap stays null, so a later share
                // shows the load-failed toast.
                Log.e(LOG_TAG,"loadQRCode", it)
            })
    }
    /**
     * Used by shareQRCode when the bitmap or cached file is missing. It logs, shows a fixed toast
     * and dismisses loadingDialog.
     */
    private fun onLoadFailed(reason: String? = null) {
        Log.d(LOG_TAG, "loadQRCode onLoadFailed : $reason")
        Toast.makeText(this, "二维码加载失败", Toast.LENGTH_SHORT).show()
        loadingDialog.dismiss()
    }

    /**
     * Both storage permissions are requested. Once granted, the write runs on a plain new thread,
     * and each branch posts its toasts back with runOnUiThread.
     */
    private fun saveQrCode() {
        checkPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE),
            {
                Thread(Runnable {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveQrCodeQ()
                    } else {
                        saveQrCodeLessQ()
                    }
                }).start()
            }
        )
    }

    private fun saveQrCodeLessQ() {
        try {
            // Snapshots the layout. If no snapshot is available, the method returns without any
            // message.
            val bitmap = copyOfDrawingCache(llQRCode) ?: return

            //创建文件夹，文件名
            val fileDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            if (!fileDir.exists()) {
                fileDir.mkdir()
            }
            // Named by current epoch milliseconds, so repeated saves normally get distinct names.
            // An existing file with the same name is deleted and recreated.
            val fileName = System.currentTimeMillis().toString() + PICTURE_FORMAT
            val finalImageFile = File(fileDir, fileName)
            if (finalImageFile.exists()) {
                finalImageFile.delete()
            }
            try {
                finalImageFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            //输出流
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(finalImageFile)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            // If the stream cannot be opened, the method returns silently with no toast.
            if (null == fos) {
                return
            }

            // Written as JPEG at quality 90, the same setting the Q path uses.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            try {
                fos.flush()
                fos.close()
                // The snapshot copy is not needed after writing, so its memory is released here.
                bitmap.recycle()
                runOnUiThread {
                    val tip = "图片保存在：" + finalImageFile.absolutePath
                    Toast.makeText(this, tip, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                Log.e(LOG_TAG, "saveQrCode()", e)
            }

            //通知媒体库扫描新保存的图片
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(finalImageFile)
            sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "saveQrCode() -> failed : $e")
            runOnUiThread {
                Toast.makeText(this@RoomQRCodeActivity, "保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveQrCodeQ() {
        // On Q and above, FileUtils.getUriImageQ provides a content URI for a JPEG named by
        // current milliseconds. Writing goes through contentResolver rather than a file path.
        val uri = FileUtils.getUriImageQ(
            this@RoomQRCodeActivity,
            System.currentTimeMillis().toString() + PICTURE_FORMAT,
            "image/jpeg"
        )

        val bitmap = copyOfDrawingCache(llQRCode)
        try {
            // use closes the stream even if compress throws, and the exception is then caught
            // below.
            contentResolver.openOutputStream(uri, "w")?.use {
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            runOnUiThread {
                Toast.makeText(this@RoomQRCodeActivity, getString(R.string.picture_saved_successfully),
                    Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            runOnUiThread {
                Toast.makeText(this@RoomQRCodeActivity, getString(R.string.picture_save_failed),
                    Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The snapshot is recycled whether the write succeeded or failed.
            bitmap?.recycle()
        }
    }


    private fun shareQRCode() {
        // Refreshes the cache file first, so the check below sees the latest snapshot. It fails
        // when loadQRCode never succeeded.
        cacheQRCode(mBitmap)
        val file = File(qrCodeDirectory, roomId + PICTURE_FORMAT)
        if (mBitmap == null || !file.exists()) {
            onLoadFailed()
        } else {
            val contentView = LayoutInflater.from(this).inflate(R.layout.fc_bottom_sheet_share, null)
            val rvShare = contentView.findViewById<RecyclerView>(R.id.rvShare)
            val tvCancel = contentView.findViewById<TextView>(R.id.tvCancel)
            rvShare.layoutManager = LinearLayoutManager(rvShare.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = BaseAdapter<ShareIntentWrapper>()
            // Each share target starts its own intent and then closes the sheet.
            adapter.item(R.layout.fc_item_share, ::ShareViewHolder, { item, _ -> bind(item) }, onClick = { item, _ ->
                val intent = item.intent
                rvShare.context.startActivity(intent)
                shareBottomSheet?.dismiss()
            })
            rvShare.adapter = adapter
            val uri = file.absolutePath
            // getShareIntents receives the cached file's absolute path and returns the list of
            // share targets.
            val items = getShareIntents(uri)
            adapter.setData(items)

            // The sheet is created only once, using the content view from that first call.
            if (shareBottomSheet == null) {
                val builder = BottomSheet.Builder(this)
                    .setCancelable(true)
                    .setView(contentView)
                    .setListener(null)
                shareBottomSheet = builder.create()
            }
            tvCancel.setOnClickListener { shareBottomSheet?.dismiss() }
            shareBottomSheet?.show()
        }
    }

    /**
     * Encodes content as a square QR code of widthAndHeight pixels and returns null on any
     * encoding error. The hints set UTF-8 text, a one-module quiet zone and error correction level
     * Q. Level Q can recover about 25% of codewords, while the logo covers a fifth of each side,
     * about 4% of the area.
     */
    private fun syncEncodeQRCode(content: String, widthAndHeight: Int, color: Int, backgroundColor: Int,
                          bitmap: Bitmap?): Bitmap? {
        try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.Q //指定二维码的纠错等级
            hints[EncodeHintType.MARGIN] = 1 //设置二维码边框距
            val bitMatrix = MultiFormatWriter().encode(
                content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints)
            // Pixels are stored row by row at index y * size + x. For size 300 the array holds
            // 90000 entries, and (x = 5, y = 2) lands at 2 * 300 + 5 = 605.
            val pixels = IntArray(widthAndHeight * widthAndHeight)
            for (y in 0 until widthAndHeight) {
                for (x in 0 until widthAndHeight) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthAndHeight + x] = color
                    } else {
                        pixels[y * widthAndHeight + x] = backgroundColor
                    }
                }
            }
            // createBitmap returns a mutable bitmap, which addLogoToQRCode needs in order to draw
            // on it through a Canvas.
            val qrcode = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.RGB_565)
            qrcode.setPixels(pixels, 0, widthAndHeight, 0, 0, widthAndHeight, widthAndHeight)
            return addLogoToQRCode(qrcode, bitmap)
        } catch (e: Exception) {
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_room_qr_code)
        this.initToolBar(toolbar)
        setTitle(R.string.channel_qrcode)
        // Both checks must run before any code that uses room!! or roomId, so an invalid room ends
        // the activity early with a toast.
        if (roomId.isNullOrBlank()) {
            val msg = getString(R.string.invalid_channel)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (room == null) {
            val msg = getString(R.string.invalid_channel)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // tvName must be filled before the user can tap copy URL, because copyUrl forwards
        // tvName's text.
        tvName.text = RoomUtils.getRoomDisplayName(this, ServiceFactory.getInstance().sessionManager.currentSession, room)
        val loader = ImageLoaders.roomAvatarLoader()
        loader.load(this, ServiceFactory.getInstance().sessionManager.currentSession!!, room!!, ivAvatar)

        tvScan.text = getString(R.string.fc_scan_to_join_channel, getAppName())

        loadQRCode()
        rlCopyUrl.setOnClickListener { copyUrl() }

        // Share and save are hidden when the license feature isSwan is set, and shown otherwise.
        tvShare.visibility = if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan) View.GONE else View.VISIBLE
        tvShare.setOnClickListener { shareQRCode() }

        tvSaveToPhone.visibility = if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan) View.GONE else View.VISIBLE
        tvSaveToPhone.setOnClickListener { saveQrCode() }
    }

    companion object {

        private const val LOG_TAG = "RoomQRCodeActivity"

        /**
         * The intent extra key under which callers pass the room id.
         */
        const val EXTRA_ROOM_ID = "roomId"

        private const val FIN_QR_CODE_DIRECTORY = "RoomQRCode"
        /**
         * The extension used for both the cached share file and saved images, matching the JPEG
         * compression used everywhere here.
         */
        private const val PICTURE_FORMAT = ".jpg"

    }


}
