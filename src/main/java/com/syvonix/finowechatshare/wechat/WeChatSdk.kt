/*
 * Builds a WXMediaMessage for each kind of content (text, image, music, web page, video, location,
 * mini program), wraps it in a SendMessageToWX.Req and hands it to an IWXAPI created for that
 * send. Music, web page and video go through mediaMessage, which adds a title, a description and a
 * thumbnail scaled by thumb. Callbacks wait in a map keyed by the request's transaction until
 * onResp removes and answers them, so only responses passed to onResp reach them.
 */
package com.syvonix.finowechatshare.wechat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finowechatshare.R
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXLocationObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Sends share requests to WeChat through its open SDK. The app id is the string resource
 * fino_share_wechat_app_id; each request is registered under its transaction, and WeChat's answer
 * (handed to onResp by the host's WeChat callback activity) reaches that request's callback.
 * Every share returns whether WeChat took the request.
 */
object WeChatSdk {

    /**
     * Thumbnail width in pixels for shared media, and the side of the app icon drawn for room
     * shares.
     */
    private const val THUMB_SIZE = 150

    /**
     * Pending callbacks by transaction; an entry is added before sendReq, dropped if sendReq
     * returns false, and otherwise stays until onResp receives an answer with that transaction.
     */
    private val callbacks = HashMap<String, WechatShareApi.ShareApiCallback<BaseResp>>()

    /**
     * Returns null after a short toast when the app id resource is blank or WeChat is not
     * installed, so the share then returns false without sending. On success the app is registered
     * under the id on each call, before any request goes out.
     */
    private fun api(context: Context): IWXAPI? {
        val appId = context.getString(R.string.fino_share_wechat_app_id)
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        if (appId.isBlank() || !api.isWXAppInstalled) {
            Toast.makeText(context, R.string.fino_share_wechat_not_installed, Toast.LENGTH_SHORT).show()
            return null
        }
        api.registerApp(appId)
        return api
    }

    private fun thumb(bitmap: Bitmap): Bitmap {
        // Keeps the aspect ratio at a fixed width: a 600x400 bitmap gives 150*400/600 = 100, so
        // 150x100. The inner maxOf avoids dividing by a zero width; the outer one keeps a very
        // wide bitmap such as 1000x1 (150*1/1000 = 0) at least one pixel high.
        val height = maxOf(1, THUMB_SIZE * bitmap.height / maxOf(1, bitmap.width))
        return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, height, true)
    }

    private fun send(
        context: Context, message: WXMediaMessage, scene: Int,
        callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean {
        val api = api(context) ?: return false
        val req = SendMessageToWX.Req()
        // The transaction is the media object's type number followed by the current time in
        // milliseconds; onResp uses it as the key to find the callback.
        req.transaction = "${message.mediaObject.type()}${System.currentTimeMillis()}"
        req.message = message
        req.scene = scene
        // The callback is in place before the request leaves, so an answer to it can find it.
        if (callback != null) {
            callbacks[req.transaction] = callback
        }
        val sent = api.sendReq(req)
        // The caller learns of a refused request from the false result, so its callback is not
        // kept.
        if (!sent) {
            callbacks.remove(req.transaction)
        }
        return sent
    }

    fun onResp(resp: BaseResp?) {
        if (resp == null) return
        // Responses with no transaction, or whose transaction has no callback (sent without one,
        // or already answered), are ignored; removing the entry means each callback is answered at
        // most once.
        val callback = callbacks.remove(resp.transaction ?: return) ?: return
        // ERR_OK is success, ERR_USER_CANCEL a cancel, and every other code a failure carrying the
        // code and WeChat's error text, or an empty string when it has none.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> callback.onSuccess(resp)
            BaseResp.ErrCode.ERR_USER_CANCEL -> callback.onCancel()
            else -> callback.onFailure(resp.errCode, resp.errStr ?: "")
        }
    }

    fun shareText(
        context: Context, text: String, scene: Int,
        callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean {
        val message = WXMediaMessage(WXTextObject(text))
        // The text also serves as the message description.
        message.description = text
        return send(context, message, scene, callback)
    }

    fun shareImage(
        context: Context, bitmap: Bitmap, scene: Int,
        callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean {
        val message = WXMediaMessage(WXImageObject(bitmap))
        // The full bitmap is the shared image; a 150-pixel-wide copy from thumb is its thumbnail.
        message.setThumbImage(thumb(bitmap))
        return send(context, message, scene, callback)
    }

    fun shareMusic(
        context: Context, musicUrl: String, musicDataUrl: String?, musicLowBandUrl: String?,
        musicLowBandDataUrl: String?, title: String, description: String, bitmap: Bitmap, scene: Int,
        callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean {
        val music = WXMusicObject()
        music.musicUrl = musicUrl
        music.musicDataUrl = musicDataUrl
        music.musicLowBandUrl = musicLowBandUrl
        music.musicLowBandDataUrl = musicLowBandDataUrl
        return send(context, mediaMessage(music, title, description, bitmap), scene, callback)
    }

    fun shareUrl(
        context: Context, url: String, title: String, description: String, bitmap: Bitmap, scene: Int,
        callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean = send(context, mediaMessage(WXWebpageObject(url), title, description, bitmap), scene, callback)

    fun shareVideo(
        context: Context, videoUrl: String, videoLowBandUrl: String?, title: String, description: String,
        bitmap: Bitmap, scene: Int, callback: WechatShareApi.ShareApiCallback<BaseResp>? = null
    ): Boolean {
        val video = WXVideoObject()
        video.videoUrl = videoUrl
        video.videoLowBandUrl = videoLowBandUrl
        return send(context, mediaMessage(video, title, description, bitmap), scene, callback)
    }

    /**
     * A location share has no title, description, thumbnail or callback; only the boolean tells
     * whether WeChat took it.
     */
    fun shareLocation(context: Context, latitude: Double, longitude: Double, scene: Int): Boolean =
        send(context, WXMediaMessage(WXLocationObject(latitude, longitude)), scene)

    /**
     * A mini program card for the chat session; envVersion is one of the TYPE_APPLET_* values.
     */
    fun shareMiniProgram(
        context: Context, miniProgramId: String, path: String, title: String, description: String,
        icon: Bitmap, envVersion: String
    ): Boolean = shareMiniProgram(
        context, "SESSION", title, description, icon, miniProgramId, envVersion, path, "", false
    )

    /**
     * A room as a mini program card of the host's SWAN_IM share entry (swan.shareAppletParams);
     * the room and the sharer travel in the path's query, and the sharer's token and jwt stay on
     * this device. False without such an entry.
     */
    fun shareMiniProgram(
        context: Context, roomId: String, name: String, fcid: String, displayname: String,
        token: String, jwt: String, envVersion: String
    ): Boolean {
        // Uses the first configured share entry whose shareType is SWAN_IM; with none, nothing is
        // sent and the result is false.
        val params = ServiceFactory.getInstance().options.swan.shareAppletParams.values
            .firstOrNull { it.params().shareType == "SWAN_IM" }?.params() ?: return false
        // Uri.Builder percent-encodes each value, so room or display names with spaces or & stay
        // single query values.
        val path = Uri.parse("pages/login/index").buildUpon()
            .appendQueryParameter("type", "ENTER_ROOM")
            .appendQueryParameter("roomId", roomId)
            .appendQueryParameter("roomName", name)
            .appendQueryParameter("fcid", fcid)
            .appendQueryParameter("displayname", displayname)
            .build().toString()
        // The thumbnail is the host app's icon drawn at 150x150.
        val icon = context.packageManager.getApplicationIcon(context.applicationInfo).toBitmap(THUMB_SIZE, THUMB_SIZE)
        // A missing title or description in the share entry falls back to the room name.
        return shareMiniProgram(
            context, "SESSION", params.title ?: name, params.description ?: name, icon,
            params.miniProgramId, envVersion, path, "", false
        )
    }

    /**
     * scene is SESSION, TIMELINE or FAVORITE; miniProgramType is release, develop (test) or trial
     * (preview), in any case.
     */
    fun shareMiniProgram(
        context: Context, scene: String, title: String, description: String, bitmap: Bitmap,
        userName: String, miniProgramType: String, path: String, webPageUrl: String,
        withShareTicket: Boolean
    ): Boolean {
        val miniProgram = WXMiniProgramObject()
        miniProgram.webpageUrl = webPageUrl
        miniProgram.userName = userName
        miniProgram.path = path
        miniProgram.withShareTicket = withShareTicket
        // The lowercased value is matched: the develop constant or "test" gives the test build,
        // the trial constant or "preview" the preview build, and anything else, including an
        // unknown string, the release build.
        miniProgram.miniprogramType = when (miniProgramType.toLowerCase()) {
            WechatShareApi.TYPE_APPLET_DEVELOP, "test" -> WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
            WechatShareApi.TYPE_APPLET_TRIAL, "preview" -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
            else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }
        val message = WXMediaMessage(miniProgram)
        message.title = title
        message.description = description
        // Unlike mediaMessage, the given bitmap becomes the thumbnail without going through thumb.
        message.setThumbImage(bitmap)
        // Scene names are matched after uppercasing; anything other than TIMELINE or FAVORITE,
        // such as "session" or an empty string, goes to the chat session.
        val wxScene = when (scene.toUpperCase()) {
            "TIMELINE" -> SendMessageToWX.Req.WXSceneTimeline
            "FAVORITE" -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneSession
        }
        // Mini program shares register no callback, so onResp ignores their answers.
        return send(context, message, wxScene)
    }

    /**
     * Shared by the music, web page and video shares: sets title and description and a thumbnail
     * scaled by thumb.
     */
    private fun mediaMessage(
        mediaObject: WXMediaMessage.IMediaObject, title: String, description: String, bitmap: Bitmap
    ): WXMediaMessage {
        val message = WXMediaMessage(mediaObject)
        message.title = title
        message.description = description
        message.setThumbImage(thumb(bitmap))
        return message
    }
}
