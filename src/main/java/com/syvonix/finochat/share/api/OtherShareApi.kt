package com.syvonix.finochat.share.api

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * Sharing to QQ, QZone and Weibo ("/share/service/otherShareApi"). Activity results of those apps
 * come back through the on*ActivityResult methods.
 */
interface OtherShareApi : IProvider {

    /**
     * 注册微博
     */
    fun registerAppToWeiBo(activity: Activity)

    /**
     * 分享到QQ空间
     */
    fun shareToQZone(
        activity: Activity, imageLocalUrl: ArrayList<String>?,
        title: String?, summary: String? = null, targetUrl: String? = null
    )

    /**
     * 分享图片到QQ
     */
    fun shareImageToQQ(activity: Activity, imageUrl: String)

    /**
     * 分享图文到QQ
     */
    fun shareImageTextToQQ(
        activity: Activity, title: String?, content: String?,
        imageUrl: String? = null, targetUrl: String? = null
    )

    /**
     * 分享到微博
     */
    fun shareMessageToWeiBo(
        title: String = "",
        body: String = "",
        url: String? = null,
        bitmap: Bitmap? = null,
        imageList: MutableList<String>? = null,
        path: String? = null
    )

    /**
     * 微博返回结果
     */
    fun onWeiBoActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: WechatShareApi.ShareApiCallback<Any>?
    )

    /**
     * QQ返回结果
     */
    fun onQQShareActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: WechatShareApi.ShareApiCallback<Any>?
    )
}
