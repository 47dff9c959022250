/*
 * Adds a menu entry for image messages that stays hidden until the message's bitmap decodes to a
 * non-empty QR string; checkEnable must run before process, because process parses whatever string
 * it stored.
 */
package com.syvonix.finochatmessage.chat.listener

import android.annotation.SuppressLint
import android.graphics.Bitmap
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.common.QRCodeParser
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class RecognizeQrCodeOption(
    private val activity: BaseFragment,
    event: Event,
    private val bitmap: Bitmap?,
    message: Message
): MsgOption(event, message) {
    override val menuId = R.id.recognize_qrcode
    /**
     * Stays null until a decode succeeds and its result reaches the main thread.
     */
    private var qrCode: String? = null

    @SuppressLint("CheckResult")
    override fun checkEnable() {
        // Needs an image message, a non-null bitmap and the scan menu turned on in config;
        // otherwise the entry is left as it is.
        if (message.msgtype == Message.MSGTYPE_IMAGE && bitmap != null
            && ServiceFactory.getInstance().options.appConfig.conversation.scanQrCodeMenu) {
            // A failed decode becomes an empty string because RxJava 2 rejects null from
            // fromCallable; the filter below drops it, so the entry stays hidden.
            Observable.fromCallable { QRCodeDecoder.syncDecodeQRCode(bitmap) ?: "" }
                .bindToLifecycle(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.isNotEmpty() }
                .subscribe({
                    qrCode = it
                    menuItem.isVisible = true
                }, {
                    Log.e("MessageOptions", "checkEnable()", it)
                })
        }
    }

    override fun process() {
        QRCodeParser.parse(activity.activity!!, null, qrCode, null, null, null)
    }
}
