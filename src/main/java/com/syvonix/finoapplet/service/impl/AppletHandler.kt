/*
 * Implements the applet host callbacks, mainly turning an applet's share request into a chat
 * message forwarded through the contact selector service. shareAppMessage parses the applet's
 * JSON, builds a message of the shape {"content":{"msgtype","body","info":{...}}}, and sends it
 * with SelectorService. If the share's image URL is not a network URL, it first uploads the
 * supplied bitmap and uses the returned URL as the thumbnail. getUserInfo reads the current
 * session to expose identity and credentials to applets, and the menu and gray-version hooks
 * return nothing.
 */
package com.syvonix.finoapplet.service.impl

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.webkit.URLUtil
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontactsapi.ForwardCallback
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * 小程序回调接口实现
 */
class AppletHandler constructor(private val context: Context) : IAppletHandler {

    override fun shareAppMessage(
        appInfo: String,
        sharedThumbnailImg: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
        // Every failure path reports onFailure and returns, so the caller always gets exactly one
        // result when no exception is thrown.
        val selectorService = ARouter.getInstance().navigation(SelectorService::class.java) ?: run {
            callback.onFailure()
            return
        }

        if (appInfo.isEmpty()) {
            callback.onFailure()
            return
        }

        // appInfo must be valid JSON at this point, because the JSONObject constructor throws on
        // malformed text.
        val appInfoJson = JSONObject(appInfo)
        val params = appInfoJson.optJSONObject("params") ?: run {
            callback.onFailure()
            return
        }

        val sharedThumbnailImgUrl = params.optString("imageUrl")
        // optString yields "" for a missing key, so an absent or empty params.title falls back to
        // the top-level appTitle, and both can end up as "".
        val title = params.optString("title").let {
            if (TextUtils.isEmpty(it)) {
                appInfoJson.optString("appTitle")
            } else {
                it
            }
        }
        val message = JsonObject()
        // The title is reused as the message body and as appDescription, so all three always
        // match.
        val content = JsonObject().apply {
            addProperty("msgtype", "fc.applet")
            addProperty("body", title)
        }
        val info = JsonObject()
        info.addProperty("appTitle", title)
        info.addProperty("appAvatar", appInfoJson.optString("appAvatar"))
        info.addProperty("appDescription", title)
        info.addProperty("appId", appInfoJson.optString("appId"))
        info.addProperty("userId", appInfoJson.optString("userId"))

        // An http or https imageUrl is used directly as the thumbnail, so the passed bitmap is
        // ignored and no upload happens.
        if (URLUtil.isNetworkUrl(sharedThumbnailImgUrl)) {
            info.addProperty("appThumbnail", sharedThumbnailImgUrl)

            val appStartParams = JsonObject()
            val path = params.optString("path")
            // The page path is normalised to start with a slash: "pages/index" becomes
            // "/pages/index", and an empty path becomes "/".
            appStartParams.addProperty(
                "pageURL",
                if (path.startsWith("/")) {
                    path
                } else {
                    "/$path"
                }
            )
            info.add("appStartParams", appStartParams)

            // A nested appInfo object is re-parsed through its JSON text into a Gson tree so it
            // can be embedded, and an empty object is used when the key is absent.
            val appInfoData = params.opt("appInfo")
            if (appInfoData == null) {
                info.add("appInfo", JsonObject())
            } else {
                val appInfo = Gson().fromJson(appInfoData.toString(), JsonObject::class.java)
                info.add("appInfo", appInfo)
            }
            content.add("info", info)
            message.add("content", content)
            // Forwarding errors discard the code and message and only report onFailure.
            selectorService.forwardMessage(
                context,
                message.toString(),
                object : ForwardCallback {
                    override fun onSuccess() {
                        callback.onSuccess()
                    }

                    override fun onError(errCode: Int, msg: String) {
                        callback.onFailure()
                    }
                })
        } else {
            // This branch needs both the share API and a bitmap, because the thumbnail has to be
            // uploaded before the message can carry a URL.
            val wechatService = ARouter.getInstance().navigation(WechatShareApi::class.java) ?: run {
                callback.onFailure()
                return
            }
            // Upload the thumbnail first, then forward with its remote URL
            val thumbnailImg = sharedThumbnailImg ?: run {
                callback.onFailure()
                return
            }
            // The message is finished inside the upload callback, so it is sent only after the
            // remote fileUrl is known.
            wechatService.uploadImage(context, thumbnailImg) { fileUrl ->
                info.addProperty("appThumbnail", fileUrl)

                val appStartParams = JsonObject()
                val path = params.optString("path")
                appStartParams.addProperty(
                    "pageURL",
                    if (path.startsWith("/")) {
                        path
                    } else {
                        "/$path"
                    }
                )
                info.add("appStartParams", appStartParams)

                val appInfoData = params.opt("appInfo")
                if (appInfoData == null) {
                    info.add("appInfo", JsonObject())
                } else {
                    val appInfo = Gson().fromJson(appInfoData.toString(), JsonObject::class.java)
                    info.add("appInfo", appInfo)
                }
                content.add("info", info)
                message.add("content", content)
                selectorService.forwardMessage(
                    context,
                    message.toString(),
                    object : ForwardCallback {
                        override fun onSuccess() {
                            callback.onSuccess()
                        }

                        override fun onError(errCode: Int, msg: String) {
                            callback.onFailure()
                        }
                    })
            }
        }
    }

    override fun onRegisteredMoreMenuItemClicked(appId: String, item: Int) {
    }

    /**
     * Returning null registers no extra menu items for any applet.
     */
    override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? {
        return null
    }

    override fun getUserInfo(): Map<String, String> {
        // The !! operator throws if no session is active, so this must be called only while logged
        // in.
        val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
        val credentials = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.credentials
        // A null userId or null credentials are mapped to "", so applets always receive all five
        // keys.
        return mapOf<String, String>(
            "userId" to (userId ?: ""),
            "nickName" to RemarkManager.globalDisplayName(userId),
            "avatarUrl" to ImageLoaders.userAvatarLoader().getUrl(userId),
            "jwt" to (credentials.authorization ?: ""),
            "accessToken" to (credentials.accessToken ?: "")
        )
    }

    /**
     * Returning null supplies no gray-release version configs, whatever the appId.
     */
    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }

}
