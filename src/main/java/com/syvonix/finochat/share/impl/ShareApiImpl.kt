/*
 * Implements OtherShareApi with QQ support only. The QZone, image and image-text share calls pass
 * their arguments unchanged to QQSDK. onQQShareActivityResult forwards the activity result,
 * together with the caller's WechatShareApi.ShareApiCallback, to QQSDK.onActivityResult. init,
 * registerAppToWeiBo, shareMessageToWeiBo and onWeiBoActivityResult have empty bodies, so calling
 * them has no effect, and a callback passed to onWeiBoActivityResult is never invoked.
 */
package com.syvonix.finochat.share.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import com.syvonix.finochat.share.api.OtherShareApi
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.share.qq.QQSDK

class ShareApiImpl : OtherShareApi {

    override fun init(context: Context?) {
    }

    override fun registerAppToWeiBo(activity: Activity) {
    }

    override fun shareToQZone(
        activity: Activity, imageLocalUrl: ArrayList<String>?,
        title: String?, summary: String?, targetUrl: String?
    ) {
        QQSDK.publishToQZone(activity, imageLocalUrl, title, summary, targetUrl)
    }

    override fun shareImageToQQ(activity: Activity, imageUrl: String) {
        QQSDK.shareImage(activity, imageUrl)
    }

    override fun shareImageTextToQQ(
        activity: Activity, title: String?, content: String?,
        imageUrl: String?, targetUrl: String?
    ) {
        QQSDK.shareImageText(activity, title, content, imageUrl, targetUrl)
    }

    override fun shareMessageToWeiBo(
        textTitle: String,
        textContent: String,
        linkUrl: String?,
        bitmap: Bitmap?,
        imageList: MutableList<String>?,
        tag: String?
    ) {

    }

    override fun onWeiBoActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: WechatShareApi.ShareApiCallback<Any>?
    ) {
    }

    /**
     * No requestCode or resultCode filtering happens here; every value, including a null Intent,
     * goes straight on to QQSDK.
     */
    override fun onQQShareActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: WechatShareApi.ShareApiCallback<Any>?
    ) {
        QQSDK.onActivityResult(requestCode, resultCode, data, callback)
    }
}
