/*
 * Runs a QR scanning screen that reads codes from the live camera view or from one image picked
 * from the album, and passes each decoded string to QRCodeParser.parse. Album images are
 * downsampled and then decoded off the main thread through an Rx Single, and an empty result shows
 * a toast instead of going to the success path. The parser callbacks either return the text to the
 * caller, open or join a room, or close the screen. A join started here closes this screen only
 * when the join screen reports success. The camera and spotting start in onStart and stop in
 * onStop, and spotting is restarted two seconds after each result.
 */
package com.syvonix.finochat.modules.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.graphics.decodeInSampleSize
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.upload.ResourceUtils
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MediaChooser
import com.syvonix.finochat.widget.FuncType

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_qrcode_scan.*

class QrCodeScanActivity : BaseActivity(), QRCodeView.Delegate {

    // Holds the album-decode subscription so onDestroy can dispose it; each new pick overwrites
    // the previous reference.
    private var disposable: Disposable? = null
    // The chooser is built with 1 as its second argument, and the callback reads only it[0], the
    // first chosen item.
    private val mediaChooser: MediaChooser = MediaChooser(this, 1) {
        // decodeInSampleSize supplies the sampling options; the block opens the chosen item's
        // stream and closes it right after decoding, before the QR decode starts.
        val bitmap = decodeInSampleSize { options ->
            val resource =
                    ResourceUtils.openResource(
                            this,
                            it[0].uri,
                            it[0].getMimeType(this)
                    )
            val bitmap = BitmapFactory.decodeStream(resource.mContentStream, null, options)
            resource.close()
            bitmap
        }
        // A null decoder result is mapped to "" so the Single always emits a value; the subscriber
        // then treats the empty string as "no code found".
        disposable = Single.fromCallable {
            QRCodeDecoder.syncDecodeQRCode(bitmap) ?: ""
        }.asyncIO()
                .subscribe({
                    // An empty string gets the same toast as the error branch below, so the user
                    // sees one message whether nothing was found or decoding threw.
                    if (it.isNotEmpty()) {
                        onScanQRCodeSuccess(it)
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.cannot_identified),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }, {
                    Toast.makeText(
                            this,
                            getString(R.string.cannot_identified),
                            Toast.LENGTH_SHORT
                    ).show()
                    Log.e(LOG_TAG, "syncDecodeQRCode", it)
                })
    }

    companion object {
        private const val LOG_TAG = "QrCodeScanActivity"
        /**
         * Request code for the channel introduction screen, matched in onActivityResult.
         */
        private const val REQ_CHANNEL_JOIN = 18
        /**
         * Extra key under which the raw scanned text is returned to the calling activity.
         */
        private const val SCAN_RESULT = "SCAN_RESULT"

        const val EXTRA_BROWSER = "EXTRA_BROWSER"
    }

    override fun slideBackDisable(): Boolean {
        // 禁用 SlideBack
        return true
    }

    private fun joinChannel(roomId: String, inviteUserId: String, preset: String? = null, domain: String? = null, federation: Boolean?) {
        ARouter.getInstance()
                .build("/finoroom/channelIntroductionActivity")
                .withString("roomId", roomId)
                .withString("inviteUserId", inviteUserId)
                .withBoolean("isQrCode", true)
                .withString("preset", preset)
                .withString("domain", domain)
                .withBoolean("federation", federation ?: false)
                .navigation(this, REQ_CHANNEL_JOIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the join request is checked here; every result, including this one, is still
        // forwarded to mediaChooser below so album picks reach its callback.
        if (requestCode == REQ_CHANNEL_JOIN && resultCode == Activity.RESULT_OK) {
            // A cancelled join, or a missing or false JOIN_CHANNEL_SUCCESS, leaves the scanner
            // open.
            if (data?.getBooleanExtra("JOIN_CHANNEL_SUCCESS", false) == true) {
                finish()
            }
        }
        mediaChooser.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scan)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        setTitle(R.string.fc_scan)
        qrCodeView.setDelegate(this)
        // The camera is started here only once the permission check passes; onStart also starts it
        // on every start.
        checkPermissions(arrayOf(Manifest.permission.CAMERA), {
            qrCodeView.startCamera()
            qrCodeView.startSpot()
        })

        // The "my QR code" entry is shown only when the config enables personal QR codes and a
        // session exists.
        if (ServiceFactory.getInstance().options.appConfig.mine.personQrCode && ServiceFactory.getInstance().sessionManager.currentSession != null) {
            tv_qrcode_my_qrcode.visibility = View.VISIBLE
            tv_qrcode_my_qrcode.setOnClickListener {
                ARouter.getInstance()
                        .build("/finomine/qrCodeActivity")
                        .navigation(this@QrCodeScanActivity)
            }
        } else {
            tv_qrcode_my_qrcode.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 0x01 is matched in onOptionsItemSelected to open the album picker.
        menu.add(Menu.NONE, 0x01, 0, getString(R.string.photo_album)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Disposing here stops a pending album decode from showing a toast or navigating after the
        // screen is destroyed.
        if (disposable != null && disposable?.isDisposed == false) {
            disposable?.dispose()
        }
        qrCodeView.onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 0x01) {
            mediaChooser.onFuncClick(FuncType.ALBUM)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onScanQRCodeOpenCameraError() {
        Log.d(LOG_TAG, "onScanQRCodeOpenCameraError:")
        Toast.makeText(this, getString(R.string.camera_cannot_started), Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("CheckResult")
    override fun onScanQRCodeSuccess(result: String?) {
        Log.i(LOG_TAG, "onScanQRCodeSuccess -> result : $result")

        // Three callbacks: the first returns the raw text with RESULT_OK and finishes, the second
        // handles room codes, and the third just finishes.
        QRCodeParser.parse(
                this,
                intent,
                result,
                {
                    setResult(Activity.RESULT_OK, Intent().putExtra(SCAN_RESULT, result))
                    finish()
                },
                { roomId, inviterId, preset, domain, fromBind ->
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    // An unknown room goes through the join screen with REQ_CHANNEL_JOIN; a room
                    // already held locally opens directly, with CLEAR_TOP.
                    if (session.dataHandler.getRoom(roomId, false) == null) {
                        joinChannel(
                                roomId = roomId!!,
                                inviteUserId = inviterId!!,
                                preset = preset,
                                domain = domain,
                                federation = fromBind
                        )
                    } else {
                        ARouter.getInstance()
                                .build("/finoroom/roomActivity")
                                .withString("roomId", roomId)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .navigation(this@QrCodeScanActivity)
                    }
                },
                {
                    finish()
                }
        )

        // Spotting is restarted 2000 ms after every result, whether it came from the camera or
        // from an album image.
        qrCodeView.postDelayed({
            qrCodeView.startSpot()
        }, 2000)
    }

    override fun onStart() {
        super.onStart()
        qrCodeView.startCamera()
        // Runs on every return to the foreground, pairing with the stop calls in onStop.
        qrCodeView.startSpotAndShowRect()
        qrCodeView.startSpot()
    }

    override fun onStop() {
        // Spotting and the rectangle are stopped before the camera is released, the reverse of the
        // order in onStart.
        qrCodeView.stopSpotAndHiddenRect()
        qrCodeView.stopCamera()
        super.onStop()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {}
}
