package com.syvonix.finoapplet.appletapi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.sdk.FinoCallBack
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition

import com.alibaba.android.arouter.launcher.ARouter

import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

import java.io.File
import java.io.IOException

class ShareModule(context: Context) : BaseApi(context) {

    /**
     * Applet whose temp and source directories are searched and whose page is captured; a null
     * value resolves both directories with an empty id.
     */
    private var appId: String? = "YOUR_APPLET_ID"

    companion object {
        private const val TAG = "ShareModule"
        private const val API_SHARE_TO_WE_CHAT = "shareToWechat"

        private const val MEDIA_TYPE_TEXT = "TEXT"
        private const val MEDIA_TYPE_IMAGE = "IMAGE"
        private const val MEDIA_TYPE_VIDEO = "VIDEO"
        private const val MEDIA_TYPE_MUSIC = "MUSIC"
        private const val MEDIA_TYPE_WEBPAGE = "WEBPAGE"
        private const val MEDIA_TYPE_MINIPROGRAM = "MINIPROGRAM"
        private const val SCHEME_FINFILE = "finfile://"

        private const val MINIPTOGRAM_VERSION_TRIAL = "TRIAL"
        private const val MINIPTOGRAM_VERSION_RELEASE = "RELEASE"
        private const val MINIPTOGRAM_VERSION_DEVELOP = "DEVELOP"

        /**
         * Only TIMELINE is compared, and only when sharing an image; any other scene string,
         * SESSION or empty included, goes to the WeChat session scene, while mini-program shares
         * forward the scene string unchanged.
         */
        private const val SHARE_SCENE_SESSION = "SESSION"
        private const val SHARE_SCENE_TIMELINE = "TIMELINE"
    }

    override fun apis(): Array<out String> {
        return arrayOf(API_SHARE_TO_WE_CHAT)
    }

    /**
     * Only the shareToWechat event reaches a handler; other event names match no branch and the
     * callback is not invoked here.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, String.format("invoke event:%s", event))
        when (event) {
            API_SHARE_TO_WE_CHAT -> {
                shareToWeChat(param, callback)
            }
        }
    }

    private fun shareToWeChat(param: JSONObject, callback: ICallback) {
        // optString and optBoolean yield an empty string and false for missing keys, so a share
        // without thumbUrl reaches getSharedAppBitmap with an empty icon and uses a page capture.
        val scene = param.optString("scene")
        val title = param.optString("title")
        val desc = param.optString("desc")
        val thumbUrl = param.optString("thumbUrl")
        val mediaType = param.optString("mediaType")
        val mediaObject = param.optJSONObject("mediaObject")
        // A missing or non-object mediaObject fails before any bitmap work starts.
        if (mediaObject == null) {
            callback.onFail()
            return
        }

        // Only MINIPROGRAM and IMAGE are handled. Other media types are reported to callback as
        // a failure.
        if (MEDIA_TYPE_MINIPROGRAM == mediaType) {
            val userName = mediaObject.optString("userName")
            val path = mediaObject.optString("path")
            val webPageUrl = mediaObject.optString("webpageUrl")
            val withShareTicket = mediaObject.optBoolean("withShareTicket")
            val envVersion = mediaObject.optString("envVersion")
            shareMiniProgramToWeChat(
                scene,
                title,
                desc,
                thumbUrl,
                userName,
                envVersion,
                path,
                webPageUrl,
                withShareTicket,
                callback
            )
        } else if (MEDIA_TYPE_IMAGE == mediaType) {
            // A missing imageUrl arrives as an empty string and so shares a capture of the current
            // page rather than failing.
            val imageUrl = mediaObject.optString("imageUrl")
            shareImageToWeChat(imageUrl, scene, callback)
        } else {
            callback.onFail()
        }
    }

    @SuppressLint("CheckResult")
    private fun getSharedAppBitmap(icon: String?, callback: FinoCallBack<Bitmap>) {
        if (TextUtils.isEmpty(icon)) {
            captureBitmapFromPage(callback)
        } else if (URLUtil.isNetworkUrl(icon)) {
            val builder = Glide.with(context).asBitmap().apply {
                load(icon)
            }
            builder.into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    callback.onSuccess(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    captureBitmapFromPage(callback)
                }

                // Required by CustomTarget; the bitmap is handed on in onResourceReady and nothing
                // is held here to release.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        } else if (icon!!.startsWith(SCHEME_FINFILE)) {
            val pathStr =
                icon.removePrefix(SCHEME_FINFILE)
            //try to load from temp directory
            val rootPath = FinAppClient.appletApiManager.getAppletTempPath(context, appId ?: "")
            val bitmap = decodeFileUnder("$rootPath", pathStr)
            if (bitmap == null) {
                captureBitmapFromPage(callback)
            } else {
                callback.onSuccess(bitmap)
            }
        } else {
            var pathStr = icon
            // A leading slash is dropped, so /img/logo.png is read as img/logo.png relative to the
            // applet source path.
            if (pathStr.startsWith("/")) {
                pathStr = icon.substring(1)
            }

            //try to load from applet src directory
            val assetsPath = FinAppClient.appletApiManager.getAppletSourcePath(context, appId ?: "")
            var bitmap = decodeFileUnder("$assetsPath", pathStr)

            //fall back to a capture of the current page if load file failed
            if (bitmap == null) {
                captureBitmapFromPage(callback)
            } else {
                callback.onSuccess(bitmap)
            }
        }
    }

    /**
     * Returns null when relativePath canonicalizes to a location outside basePath, when
     * canonicalization throws IOException, or when BitmapFactory cannot decode the file. Example:
     * base /data/app with relative ../x.png resolves to /data/x.png, which does not start with
     * /data/app/, so the result is null.
     */
    private fun decodeFileUnder(basePath: String, relativePath: String): Bitmap? {
        return try {
            val base = File(basePath).canonicalFile
            // relativePath is resolved under basePath, whether or not basePath ends in a separator.
            val target = File(basePath, relativePath).canonicalFile
            // Appending the separator keeps a sibling such as /data/app2/x.png from passing the
            // prefix test for base /data/app.
            val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
            if (target.path != base.path && !target.path.startsWith(prefix)) {
                null
            } else {
                BitmapFactory.decodeFile(target.path)
            }
        } catch (e: IOException) {
            null
        }
    }

    //截取当前小程序页面作为icon
    @SuppressLint("CheckResult")
    private fun captureBitmapFromPage(back: FinoCallBack<Bitmap>) {
        if (appId.isNullOrEmpty()) {
            back.onError(-1, "Invalid appId")
        }
        // The capture is an observable whose success is forwarded to back as the bitmap and whose
        // error is forwarded as code -1 with the exception message.
        FinAppClient.appletApiManager
            .captureAppletPicture(appId!!)
            .asyncIO()
            .subscribe({
                back.onSuccess(it)
            }, {
                Log.e(TAG, "captureAppletPicture : ${it.localizedMessage}")
                back.onError(-1, "${it.localizedMessage}")
            })
    }

    private fun shareMiniProgramToWeChat(
        scene: String,
        title: String,
        desc: String,
        thumbUrl: String?,
        userName: String?,
        envVersion: String?,
        path: String?,
        webPageUrl: String?,
        withShareTicket: Boolean,
        callback: ICallback
    ) {
        // The loaded bitmap becomes the card thumbnail; an empty or unloadable thumbUrl means the
        // current page capture is used instead.
        getSharedAppBitmap(thumbUrl, object : FinoCallBack<Bitmap> {
            override fun onError(errorCode: Int, error: String) {
                // Handled via runOnUiThread so the toast and the callback run on the main thread
                // whichever loading path delivered the error.
                context.runOnUiThread {
                    Toast.makeText(context, "获取小程序图片信息失败", Toast.LENGTH_SHORT).show()
                    callback.onFail()
                }
            }

            override fun onSuccess(bitmap: Bitmap?) {
                // Posted to the UI thread so the toast, the service lookup and the share call run
                // on the main thread whichever loading path produced the bitmap.
                context.runOnUiThread {
                    if (bitmap == null) {
                        Toast.makeText(context, "获取小程序图片信息失败", Toast.LENGTH_SHORT).show()
                        callback.onFail()
                    } else {
                        // WechatShareApi is looked up as an ARouter service; when none is found
                        // the share fails without a toast.
                        val shareApi = ARouter.getInstance().navigation(WechatShareApi::class.java)
                        if (null != shareApi) {
                            // The !! operators are met for values passed from shareToWeChat, since
                            // optString returns an empty string rather than null for missing keys.
                            shareApi.shareMiniProgramToWeChat(
                                context,
                                scene,
                                title,
                                desc,
                                bitmap,
                                userName!!,
                                envVersion!!,
                                path!!,
                                webPageUrl!!,
                                withShareTicket,
                                object : WechatShareApi.ShareApiCallback<Any> {
                                    override fun onSuccess(result: Any?) {
                                        // The result's string form is parsed as a JSON object;
                                        // text that is not an object makes the JSONObject
                                        // constructor throw JSONException.
                                        val json = (result?.toString() ?: "")
                                        callback.onSuccess(JSONObject(json))
                                    }

                                    override fun onFailure(errorCode: Int, msg: String) {
                                        callback.onFail()
                                    }

                                    override fun onCancel() {
                                        callback.onCancel()
                                    }
                                }
                            )
                        } else {
                            callback.onFail()
                        }
                    }
                }
            }

            // Progress updates are ignored; only the final outcome drives callback.
            override fun onProgress(progress: Int, msg: String) {

            }
        })

    }

    private fun shareImageToWeChat(
        imageUrl: String,
        scene: String,
        callback: ICallback
    ) {
        getSharedAppBitmap(imageUrl, object : FinoCallBack<Bitmap> {
            override fun onError(errorCode: Int, error: String) {
                context.runOnUiThread {
                    Toast.makeText(context, "获取图片信息失败", Toast.LENGTH_SHORT).show()
                    callback.onFail()
                }
            }

            override fun onSuccess(bitmap: Bitmap?) {
                context.runOnUiThread {
                    if (bitmap == null) {
                        Toast.makeText(context, "获取图片信息失败", Toast.LENGTH_SHORT).show()
                        callback.onFail()
                    } else {
                        val shareApi = ARouter.getInstance().navigation(WechatShareApi::class.java)
                        if (null != shareApi) {
                            // The scene string maps to a WeChat constant: TIMELINE selects
                            // WXSceneTimeline, every other value selects WXSceneSession.
                            shareApi.shareImageToWeChat(
                                context,
                                bitmap,
                                if (SHARE_SCENE_TIMELINE == scene) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession,
                                object : WechatShareApi.ShareApiCallback<BaseResp> {
                                    override fun onSuccess(result: BaseResp?) {
                                        // JSONObject.put with a null value stores no key, so a
                                        // null result yields an empty object rather than one
                                        // holding a null code.
                                        val json = JSONObject().apply {
                                            put("code", result?.errCode)
                                        }
                                        callback.onSuccess(json)
                                    }

                                    override fun onFailure(errorCode: Int, msg: String) {
                                        callback.onFail()
                                    }

                                    override fun onCancel() {
                                        callback.onCancel()
                                    }
                                }
                            )
                        } else {
                            callback.onFail()
                        }
                    }
                }
            }

            // Progress updates are ignored here as well; only success, error, failure and cancel
            // reach callback.
            override fun onProgress(progress: Int, msg: String) {

            }
        })
    }
}
