/*
 * Declares the WeChat sharing contract: text, image, link, music, video, mini program, room and
 * location shares, plus image upload and a hook for WeChat responses. Extending ARouter's
 * IProvider lets an implementation be registered and looked up through ARouter. Most share methods
 * take a scene constant from the companion and an optional ShareApiCallback typed on BaseResp. Two
 * mini program overloads instead require a callback typed on Any, and the third overload takes no
 * callback. onWeChatResp accepts the nullable BaseResp that WeChat returns. uploadImage reports
 * its String result through a plain lambda rather than ShareApiCallback.
 */
package com.syvonix.finochat.share.api

import android.content.Context
import android.graphics.Bitmap

import com.alibaba.android.arouter.facade.template.IProvider
import com.tencent.mm.opensdk.modelbase.BaseResp

interface WechatShareApi : IProvider {
    companion object {
        /**
         * Values for the scene parameter: 0 targets a chat session, 1 the timeline (Moments) and 2
         * favorites, the same numbers the WeChat SDK uses for its SendMessageToWX.Req scene
         * fields.
         */
        const val WXSceneSession = 0
        const val WXSceneTimeline = 1
        const val WXSceneFavorite = 2
        /**
         * Mini program version strings accepted as miniProgramType or type; the
         * shareMiniProgramToWeChat overload without a callback defaults its type to
         * TYPE_APPLET_TRIAL.
         */
        const val TYPE_APPLET_RELEASE = "release"
        const val TYPE_APPLET_DEVELOP = "develop"
        const val TYPE_APPLET_TRIAL = "trial"
    }

    /**
     * 分享文本到微信
     */
    fun shareTextToWeChat(
        context: Context, text: String, scene: Int,
        callback: ShareApiCallback<BaseResp>? = null
    )

    /**
     * 分享图片到微信
     */
    fun shareImageToWeChat(
        context: Context, bitmap: Bitmap, scene: Int,
        callback: ShareApiCallback<BaseResp>? = null
    )

    /**
     * 分享链接到微信
     */
    fun shareUrlToWeChat(
        context: Context, url: String, title: String, description: String,
        thumbnail: Bitmap, scene: Int,
        callback: ShareApiCallback<BaseResp>? = null
    )

    /**
     * 分享音乐到微信
     */
    fun shareMusicToWeChat(
        context: Context, musicUrl: String, musicDataUrl: String? = null,
        musicLowBandUrl: String? = null, musicLowBandDataUrl: String? = null, title: String, description: String, bitmap: Bitmap, scene: Int,
        callback: ShareApiCallback<BaseResp>? = null
    )

    /**
     * 分享视频到微信
     */
    fun shareVideoToWeChat(
        context: Context, videoUrl: String, videoLowBandUrl: String? = null, title: String,
        description: String, bitmap: Bitmap, scene: Int,
        callback: ShareApiCallback<BaseResp>? = null
    )

    /**
     * 分享小程序到微信
     */
    fun shareMiniProgramToWeChat(
        context: Context, webpageUrl: String, userName: String, path: String,
        thumbnail: Bitmap, description: String, title: String, appId: String, miniProgramType: String,
        withShareTicket: Boolean, callback: ShareApiCallback<Any>
    )

    /**
     * 分享小程序
     */
    fun shareMiniProgramToWeChat(
        context: Context, miniProgramId: String, path: String, title: String, description: String,
        image: Bitmap, type: String = TYPE_APPLET_TRIAL
    )

    /**
     * 小程序分享
     */
    fun shareMiniProgramToWeChat(
        context: Context, userName: String, path: String, imageUrls: List<String>,
        title: String, description: String, content: String, thumbnail: Bitmap,
        callback: ShareApiCallback<Any>
    )

    /**
     * Shares a room as a mini program card; unlike the other share methods there is no thumbnail,
     * scene or callback.
     */
    fun shareRoomToWeChat(
        activity: Context,
        roomId: String,
        roomName: String,
        userId: String,
        userName: String,
        accessToken: String,
        authorization: String,
        env: String
    )

    /**
     * 微信返回结果
     */
    fun onWeChatResp(baseResp: BaseResp?)

    /**
     * 分享位置到微信
     */
    fun shareLocationToWeChat(context: Context, latitude: Double, longitude: Double, scene: Int)

    /**
     * 上传到图床
     */
    fun uploadImage(context: Context, bitmap: Bitmap, callback: (String) -> Unit)

    /**
     * Result callback for a share: onSuccess may receive null, onFailure carries a numeric error
     * code and a message, and onCancel carries no data.
     */
    interface ShareApiCallback<T> {
        fun onSuccess(result: T?)
        fun onFailure(errCode: Int, errStr: String)
        fun onCancel()
    }

}
