/*
 * Implements the WeChat share API, mostly by forwarding each share request to WeChatSdk with its
 * scene and callback unchanged. uploadImage saves a bitmap as a JPEG in app storage and hands it
 * to a FileUploader. That uploader's listener reports either a download URL or an empty string
 * through the caller's lambda. One mini-program overload shows a bottom sheet whose rows are
 * revealed according to shareList. Clicking a row shares, reports a JSON WeChatShareResult through
 * onSuccess, and dismisses the sheet. The lazily built gson instance is shared by the overloads
 * that serialize results.
 */
package com.syvonix.finowechatshare

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploader
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.share.api.WechatShareApi
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finowechatshare.wechat.WeChatSdk
import com.syvonix.finowechatshare.wechat.WeChatShareResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.kennyc.bottomsheet.BottomSheet
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

import com.jakewharton.rxbinding2.view.clicks

import java.io.File
import java.util.ArrayList

import kotlin.math.min

import org.gallarel.androidsdk.rest.model.Event

class ShareApiImpl : WechatShareApi {

    /**
     * Built on first use. It converts WeChatShareResult objects into the JSON strings passed to
     * onSuccess.
     */
    private val gson: Gson by lazy {
        GsonBuilder().create()
    }

    /**
     * Left empty, so calling it has no effect on this class.
     */
    override fun init(context: Context?) {
    }

    override fun onWeChatResp(resp: BaseResp?) {
        // Passes WeChat's response to WeChatSdk unchanged, including a null response.
        WeChatSdk.onResp(resp)
    }

    override fun shareTextToWeChat(
            context: Context,
            text: String,
            scene: Int,
            callback: WechatShareApi.ShareApiCallback<BaseResp>?
    ) {
        WeChatSdk.shareText(context, text, scene, callback)
    }

    override fun shareImageToWeChat(
            context: Context,
            bitmap: Bitmap,
            scene: Int,
            callback: WechatShareApi.ShareApiCallback<BaseResp>?
    ) {
        WeChatSdk.shareImage(context, bitmap, scene, callback)
    }

    override fun shareMusicToWeChat(
            context: Context,
            musicUrl: String,
            musicDataUrl: String?,
            musicLowBandUrl: String?,
            musicLowBandDataUrl: String?,
            title: String,
            description: String,
            bmp: Bitmap,
            scene: Int,
            callback: WechatShareApi.ShareApiCallback<BaseResp>?
    ) {
        WeChatSdk.shareMusic(
            context,
            musicUrl,
            musicDataUrl,
            musicLowBandUrl,
            musicLowBandDataUrl,
            title,
            description,
            bmp,
            scene,
            callback
        )
    }

    override fun shareUrlToWeChat(
            context: Context,
            url: String,
            title: String,
            description: String,
            bmp: Bitmap,
            scene: Int,
            callback: WechatShareApi.ShareApiCallback<BaseResp>?
    ) {
        WeChatSdk.shareUrl(context, url, title, description, bmp, scene, callback)
    }

    override fun shareVideoToWeChat(
            context: Context,
            videoUrl: String,
            videoLowBandUrl: String?,
            title: String,
            description: String,
            bitmap: Bitmap,
            scene: Int,
            callback: WechatShareApi.ShareApiCallback<BaseResp>?
    ) {
        WeChatSdk.shareVideo(
            context,
            videoUrl,
            videoLowBandUrl,
            title,
            description,
            bitmap,
            scene,
            callback
        )
    }

    override fun shareLocationToWeChat(context: Context, latitude: Double, longitude: Double, scene: Int) {
        WeChatSdk.shareLocation(context, latitude, longitude, scene)
    }

    override fun shareMiniProgramToWeChat(
            context: Context,
            miniProgramId: String,
            path: String,
            title: String,
            description: String,
            icon: Bitmap,
            envVersion: String
    ) {
        WeChatSdk.shareMiniProgram(context, miniProgramId, path, title, description, icon, envVersion)
    }

    override fun shareRoomToWeChat(
            context: Context,
            roomId: String,
            name: String,
            fcid: String,
            displayname: String,
            token: String,
            jwt: String,
            envVersion: String
    ) {
        // Routes the room details into the eight-argument WeChatSdk.shareMiniProgram in their
        // declared order, with roomId in the position the other overloads use for a program id.
        WeChatSdk.shareMiniProgram(context, roomId, name, fcid, displayname, token, jwt, envVersion)
    }

    override fun uploadImage(context: Context, bitmap: Bitmap, callback: (String) -> Unit) {
        // A fresh uploader is made per call, and the listener below captures it so it can look up
        // the finished file by fileId.
        val fileUploader = FileUploader(context)
        fileUploader.setListener(object : FileUploadListener {
            override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
            }

            override fun onProgressChanged(fileId: String, progress: Int) {
                // Only a progress of exactly 100 triggers the URL lookup, so intermediate progress
                // updates never invoke the callback.
                if (progress == 100) {
                    val file = fileUploader.uploadFiles[fileId]
                    var url: String? = ""
                    // With no current session or no content manager, url keeps its empty-string
                    // value, and the callback receives "".
                    ServiceFactory.getInstance().sessionManager.currentSession?.contentManager?.let {
                        // A missing upload entry or a null netdiskID falls back to an empty id
                        // before the URL is requested.
                        url = it.getDownloadableUrl(file?.netdiskID ?: "", false)
                    }
                    callback.invoke(url ?: "")
                }
            }

            override fun onStatusChanged(fileId: String, status: Int) {
                // A status of 4 reports an empty string to the caller; every other status value is
                // ignored here.
                if (status == 4) {
                    callback.invoke("")
                }
            }

        })

        // The millisecond timestamp gives each saved image its own name under filesDir, so
        // separate uploads do not reuse one file.
        val file = File(context.filesDir, "view_point_${System.currentTimeMillis()}.jpg")
        FileUtils.saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG)
        val filePath = file.absolutePath
        val sharedDataItem = SharedDataItem(Uri.parse("file://$filePath"))
        sharedDataItem.nameSpace = "fan.server"
        val sharedDataItemList = ArrayList<SharedDataItem>(1)
        sharedDataItemList.add(sharedDataItem)
        // The listener was attached above before this call, so progress and status events from the
        // upload reach it.
        fileUploader.startUpload(sharedDataItemList)
    }

    override fun shareMiniProgramToWeChat(
        context: Context,
        originId: String,
        envVersion: String,
        shareList: List<String>,
        title: String,
        description: String,
        path: String,
        bitmap: Bitmap,
        shareApiCallback: WechatShareApi.ShareApiCallback<Any>
    ) {
        val layout = LayoutInflater.from(context).inflate(R.layout.fino_share_bottom_sheet_share_to_wechat, null)
        // Each row is made visible only when its key appears in shareList; an absent key leaves
        // the row at its layout's default visibility.
        if (shareList.contains("shareMiniprogram")) {
            layout.findViewById<RelativeLayout>(R.id.rlWeChatSession).visibility = View.VISIBLE
        }
        if (shareList.contains("shareTimeline")) {
            layout.findViewById<RelativeLayout>(R.id.rlWeChatTimeline).visibility = View.VISIBLE
        }
        // create only builds the sheet. It is shown at the end, after every click handler has been
        // subscribed.
        val dialog = BottomSheet.Builder(context).let {
            it.setCancelable(true)
            it.setView(layout)
            it.setListener(null as com.kennyc.bottomsheet.BottomSheetListener?)
            it.create()
        }

        val sessionView = layout.findViewById<RelativeLayout>(R.id.rlWeChatSession)
        sessionView.clicks().subscribe {
            // Crops from the top-left corner to at most a square. A 400x900 bitmap becomes
            // 400x400, while a 900x400 bitmap keeps its full 900x400 size.
            val compressBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, min(bitmap.width, bitmap.height))
            val success = WeChatSdk.shareMiniProgram(
                context,
                originId,
                path,
                title,
                description,
                compressBitmap,
                envVersion
            )
            // A true result is encoded as code 0 and a false one as -1. Both outcomes go through
            // onSuccess, never through an error callback.
            shareApiCallback.onSuccess(gson.toJson(WeChatShareResult(if (success) 0 else -1, "shareMiniprogram")))
            bitmap.recycle()
            dialog.dismiss()
        }

        val shareTimelineView = layout.findViewById<RelativeLayout>(R.id.rlWeChatTimeline)
        shareTimelineView.clicks().subscribe {
            // The timeline row shares the full bitmap as an image to WXSceneTimeline, rather than
            // as a mini-program card.
            val success = WeChatSdk.shareImage(context, bitmap, SendMessageToWX.Req.WXSceneTimeline)
            shareApiCallback.onSuccess(gson.toJson(WeChatShareResult(if (success) 0 else -1, "shareTimeline")))
            dialog.dismiss()
        }

        val cancelView = layout.findViewById<TextView>(R.id.tvCancel)
        cancelView.clicks()
                .subscribe {
                    // The sheet is dismissed before onCancel runs, so the caller is notified only
                    // after the dialog is gone.
                    dialog.dismiss()
                    shareApiCallback.onCancel()
                }

        dialog.show()
    }

    override fun shareMiniProgramToWeChat(
        context: Context,
        scene: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        userName: String,
        miniProgramType: String,
        path: String,
        webPageUrl: String,
        withShareTicket: Boolean,
        shareApiCallback: WechatShareApi.ShareApiCallback<Any>
    ) {
        // Each argument is forwarded in order. Here scene is a String, and it is echoed back as
        // the second field of the result.
        val success = WeChatSdk.shareMiniProgram(
            context,
            scene,
            title,
            description,
            bitmap,
            userName,
            miniProgramType,
            path,
            webPageUrl,
            withShareTicket
        )
        // The result is reported synchronously once the SDK call returns, with the same 0/-1
        // encoding used by the bottom-sheet handlers.
        shareApiCallback.onSuccess(gson.toJson(WeChatShareResult(if (success) 0 else -1, scene)))
    }

}
