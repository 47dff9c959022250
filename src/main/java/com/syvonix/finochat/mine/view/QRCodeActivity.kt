/*
 * Shows the signed-in user's QR code for adding them as a contact, and lets the user save or share
 * it. refreshQrCodeCoroutine builds a JSON "userAdding" payload from the user id, the API host and
 * an expiry time, loads the avatar at the same time, and waits for both before syncEncodeQRCode
 * draws the code with the avatar in its centre. Glide then puts the bitmap into the view, and a
 * snapshot of the ll_qrcode layout is cached to a per-user file. The share button reads that
 * cached file, so sharing only works once a refresh has finished. Saving takes a fresh snapshot on
 * a background thread and writes it by a different route depending on the Android version.
 */
package com.syvonix.finochat.mine.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color.BLACK
import android.graphics.Color.WHITE
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.content.getAppName
import com.syvonix.finochat.components.content.getShareIntents
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.components.view.copyOfDrawingCache
import com.syvonix.finochat.components.view.getBitmap
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.qrcode.QrCodeModel
import com.syvonix.finochat.model.qrcode.UserAddingPayload
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.getAccountFromId
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import com.jakewharton.rxbinding2.view.RxView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.EnumMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_qrcode.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.gallarel.androidsdk.util.Log
import org.gallarel.androidsdk.util.StorageHelper

@SuppressLint("CheckResult")
class QRCodeActivity : BaseActivity() {

    /**
     * Resolves to <storage dir>/MyQRCode/<myUserId>. Only the path is built here. NONE means there
     * is no locking, so the first access should come from a single thread.
     */
    private val qrCodeDirectory: File by lazy(LazyThreadSafetyMode.NONE) {
        // find the root of QR codes
        val qrCodeRootDirectory = File(StorageHelper.createFileDir(this), FIN_MY_QR_CODE_DIRECTORY)

        with(qrCodeRootDirectory) {
            // Create the sub-path
            File(this, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
        }
    }

    /**
     * Built on the first tap of the "more" menu. It holds one entry, with item id 0, which starts
     * the scanner.
     */
    private val mPopupWindow: BottomSheet by lazy(LazyThreadSafetyMode.NONE) {
        BottomSheet.Builder(this)
                .addMenuItem(
                        BottomSheetMenuItem(
                                this,
                                0,
                                getString(R.string.fc_scan),
                                null
                        )
                )
                .setListener(
                        SimpleBottomSheetListener(
                                onSelect = { _, it, _ ->
                                    when (it.itemId) {
                                        0 -> {
                                            ServiceFactory.getInstance().chatUIManager.scanQrCode(this@QRCodeActivity, true)
                                        }
                                    }
                                }
                        )
                )
                .create()

    }

    /**
     * Turns off both Glide's memory cache and its disk cache for the QR bitmap.
     */
    internal val options = RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)

    /**
     * Draws the logo onto qrImgBmp itself and returns that same bitmap. If either bitmap is null,
     * the QR bitmap comes back unchanged. If drawing throws, the code comes back without a logo.
     */
    private fun addLogoToQRCode(qrImgBmp: Bitmap?, logoImgBmp: Bitmap?): Bitmap? {
        if (qrImgBmp == null || logoImgBmp == null) {
            return qrImgBmp
        }
        val qrImgWidth = qrImgBmp.width
        val qrImgHeight = qrImgBmp.height
        val logoImgWidth = logoImgBmp.width
        val logoImgHeight = logoImgBmp.height
        // The logo is scaled to one fifth of the QR width. For example, a 300 px code and a 400 px
        // avatar give realSize 60 and ratio 0.15. The height uses the same ratio, so the logo
        // keeps its aspect ratio.
        val realSize = qrImgWidth / 5.0f
        val ratio = realSize / logoImgWidth.toFloat()

        try {
            val canvas = Canvas(qrImgBmp)
            canvas.scale(ratio, ratio, (qrImgWidth shr 1).toFloat(), (qrImgHeight shr 1).toFloat())
            // shr binds more loosely than minus, so each offset is (qr - logo) / 2 in unscaled
            // units. In the example this is -50. The scale is taken around the centre (150, 150),
            // so x = -50 maps to 150 + (-200 × 0.15) = 120 and x = 350 maps to 180. That gives a
            // 60 px logo in the centre.
            canvas.drawBitmap(logoImgBmp, (qrImgWidth - logoImgWidth shr 1).toFloat(), (qrImgHeight - logoImgHeight shr 1).toFloat(), null)
            canvas.save()
            canvas.restore()
        } catch (e: Exception) {
        }

        return qrImgBmp
    }

    internal fun cacheQRCode(qrCodeBitmap: Bitmap?) {
        // This file name is rebuilt in the share click handler, so the two expressions must stay
        // identical. A null bitmap writes nothing.
        val cacheFile = File(qrCodeDirectory, "${ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId}.${PICTURE_FORMAT}")
        qrCodeBitmap?.let {
            FileUtils.saveBitmap(
                    cacheFile,
                    qrCodeBitmap,
                    Bitmap.CompressFormat.JPEG)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any of the synthetic view properties below are used.
        setContentView(R.layout.activity_qrcode)
        initToolBar(toolbar, getString(R.string.my_qr_code))
        // Show the username and avatar
        ImageLoaders.userAvatarLoader().loadByUserId(iv_avatar.context, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId, iv_avatar)
        tv_name.text = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUser.displayname
        tv_id.text = getAccountFromId(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
        tv_scan.text = getString(R.string.fc_scan_to_add, getAppName())
        // throttleFirst drops taps for 3 seconds after each one it accepts, so a burst of taps
        // starts only one save.
        RxView.clicks(tv_save_to_phone).throttleFirst(3, TimeUnit.SECONDS).subscribe {
            saveQrCode()
        }
        // Generation runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        refreshQrCodeCoroutine()

        bt_share.setOnClickListener {
            // get the qrcode picture, if there is none, then share invalid
            val qrCodePicture = File(qrCodeDirectory, "${ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId}.${PICTURE_FORMAT}")
            // If no cached image has been written yet, the tap does nothing.
            if (qrCodePicture.exists()) {
                SharePopupWindow(this, getShareIntents(qrCodePicture.absolutePath)).showAtLocation(activity_qrcode, Gravity.BOTTOM, 0, 0)
            }
        }
    }

    private fun refreshQrCodeCoroutine() {
        lifecycleScope.launch {
            val userAddingInfo = async(Dispatchers.IO) {
                // The expiry is midnight at the start of the day seven days from today, in the
                // device time zone. MILLISECOND is not reset, so the current milliseconds remain
                // in the timestamp.
                val userAddingPayload = with(Calendar.getInstance()) {
                    // the expire-date for this friend-adding, far 7 days ahead of this day
                    add(Calendar.DATE, 7);
                    set(Calendar.HOUR_OF_DAY, 0);
                    set(Calendar.MINUTE, 0);
                    set(Calendar.SECOND, 0);
                    val timestamp = timeInMillis

                    val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                    // the host of the API server
                    val hstDomain = Uri.parse(ServiceFactory.getInstance().options.apiURL).host

                    // The inner payload is turned into JSON first. QrCodeModel then wraps that
                    // result with version 1 and type "userAdding", and the outer JSON is what gets
                    // encoded.
                    UserAddingPayload(userId, hstDomain, timestamp).toJson()
                }
                QrCodeModel(1, "userAdding", userAddingPayload).toJson()
            }

            // This runs in parallel with the payload. Any failure to load the avatar falls back to
            // def_avatar, so a logo is normally available.
            val userAvatar = async(Dispatchers.Default) {
                // Fall back to the default avatar when loading fails
                try {
                    ImageLoaders.userAvatarLoader().getUserBitmap(this@QRCodeActivity, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId, 400, false)
                } catch (e: Exception) {
                    BitmapFactory.decodeResource(
                            resources,
                            R.drawable.def_avatar
                    )
                }
            }
            // Encoding waits for both the payload and the avatar. It returns null if encoding
            // fails.
            val qrCode = async(Dispatchers.IO) {
                syncEncodeQRCode(userAddingInfo.await(), userAvatar.await())
            }


            Glide.with(this@QRCodeActivity)
                    .applyDefaultRequestOptions(options)
                    .asBitmap()
                    .load(qrCode.await())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            findViewById<ImageView>(R.id.qrcode).setImageBitmap(resource)
                            // The cache holds a bitmap of the ll_qrcode layout, not the bare QR
                            // bitmap. That layout image is what gets shared.
                            cacheQRCode(findViewById<RelativeLayout>(R.id.ll_qrcode).getBitmap())
                        }
                    })
        }
    }


    /**
     * 保存二维码图像
     */
    private fun saveQrCode() {
        // The save runs only through checkPermissions' callback. The write then happens on a plain
        // thread so file IO stays off the main thread.
        checkPermissions(arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ), {
            Thread {
                // Android Q and newer write through a content URI from FileUtils. Older versions
                // write a file into the public Downloads directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveQrCodeQ()
                } else {
                    saveQrCodeLessQ()
                }
            }.start()
        })
    }

    /**
     * Any exception reaching the outer catch is logged and shows a failure toast on the UI thread.
     * A null snapshot leaves no file behind and shows no toast.
     */
    internal fun saveQrCodeLessQ() {
        try {
            val bitmap = copyOfDrawingCache(findViewById<RelativeLayout>(R.id.ll_qrcode))
            val saveFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!saveFile.exists()) {
                saveFile.mkdir()
            }
            // The file is named by the current millisecond, for example 1700000000000.jpg. A file
            // that already has that name is replaced.
            val finalImageFile = File(saveFile, System.currentTimeMillis().toString() + ".jpg")
            if (finalImageFile.exists()) {
                finalImageFile.delete()
            }
            try {
                finalImageFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(finalImageFile)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // Rethrowing hands the error to the outer catch, which shows the failure toast.
                throw e
            }

            val out = fos ?: return
            if (bitmap == null) {
                out.close()
                finalImageFile.delete()
                return
            }
            try {
                // The image is saved as JPEG at quality 90. If compression fails, the partial file
                // is deleted before rethrowing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            } catch (e: Exception) {
                out.close()
                finalImageFile.delete()
                throw e
            }
            try {
                fos.flush()
                fos.close()
                bitmap.recycle()
                runOnUiThread {
                    Toast.makeText(this, "图片保存在：" + finalImageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                Log.e("QRCodeActivity", "saveQrCode()", e)
            }

            // The media scanner broadcast makes the new file visible to gallery apps.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val uri = Uri.fromFile(finalImageFile)
            intent.data = uri
            sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e("QRCodeActivity", "saveQrCode() -> failed : $e")
            runOnUiThread {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal fun saveQrCodeQ() {
        // The URI comes from FileUtils, and the name follows the same millisecond pattern as the
        // older path.
        val uri = FileUtils.getUriImageQ(this, "${System.currentTimeMillis()}.jpg", "image/jpeg")

        val bitmap = copyOfDrawingCache(findViewById<RelativeLayout>(R.id.ll_qrcode))
        try {
            contentResolver.openOutputStream(uri, "w")?.use { outStream ->
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, outStream)
            }
            runOnUiThread {
                Toast.makeText(this, getString(R.string.picture_saved_successfully), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            runOnUiThread {
                Toast.makeText(this, getString(R.string.picture_save_failed), Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The snapshot is recycled whether or not the write succeeded, because it is only a
            // copy made for saving.
            bitmap?.recycle()
        }
    }


    /**
     * 生成有数据的二维码Bitmap
     * @param content
     * @return QRCodeBitmap or null
     */
    internal fun syncEncodeQRCode(content: String, logoImage: Bitmap?): Bitmap? {
        // Fixed 300 × 300 size. addLogoToQRCode derives the logo size from this width.
        val qrCodeWidth = 300
        val qrCodeHeight = 300
        // UTF-8 keeps non-ASCII characters in the JSON intact. Level Q restores roughly a quarter
        // of damaged modules, which lets the centre logo cover part of the code. MARGIN is the
        // quiet zone in modules.
        val hint = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java).apply {
            put(EncodeHintType.CHARACTER_SET, "utf-8")
            put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q)
            put(EncodeHintType.MARGIN, 1)
        }
        try {
            val matrix = MultiFormatWriter().encode(
                    content, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeHeight, hint)
            val pixels = IntArray(qrCodeWidth * qrCodeHeight)
            for (row in 0 until qrCodeHeight) {
                for (col in 0 until qrCodeWidth) {
                    // BitMatrix.get takes x (column) first and then y (row), while the pixel array
                    // is laid out row by row.
                    pixels[row * qrCodeWidth + col] = if (matrix.get(col, row)) BLACK else WHITE
                }
            }
            // RGB_565 is enough for black and white. createBitmap returns a mutable bitmap, which
            // the Canvas in addLogoToQRCode needs.
            return Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.RGB_565).apply {
                setPixels(pixels, 0, qrCodeWidth, 0, 0, qrCodeWidth, qrCodeHeight)
            }.let {
                addLogoToQRCode(it, logoImage)
            }
        } catch (ignore: Exception) {
        }
        // Reached when encoding throws, for example when the content is too long for a QR code.
        return null
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.syvonix.finochat.sdkcommon.R.menu.fc_menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the "more" item is handled here. Everything else goes to the superclass.
        return if (item.itemId == R.id.more) {
            mPopupWindow.show()
            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {
        private const val LOG_TAG = "QRCodeActivity"
        private const val FIN_MY_QR_CODE_DIRECTORY = "MyQRCode" // This is the root dict of QRCodes
        /**
         * The value already starts with a dot, and the file-name templates add another dot before
         * it.
         */
        private const val PICTURE_FORMAT = ".png"
    }
}
