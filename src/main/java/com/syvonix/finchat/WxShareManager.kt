/*
 * Implements IWxShareManager by looking up the WechatShareApi service through ARouter on each call
 * and passing the arguments straight to the matching share method. No state is kept between calls,
 * so every call resolves the service again, and any outcome or failure is left to WechatShareApi.
 * Text, image, music, video and link shares take a scene value, while the mini-program share takes
 * an envVersion instead.
 */
package com.syvonix.finchat

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.finochat.services.IWxShareManager
import com.syvonix.finochat.share.api.WechatShareApi
import com.alibaba.android.arouter.launcher.ARouter

class WxShareManager : IWxShareManager {

    override fun shareText(context: Context, text: String, scene: Int) {
        ARouter.getInstance().navigation(WechatShareApi::class.java).shareTextToWeChat(context, text, scene)
    }

    override fun shareImage(context: Context, bitmap: Bitmap, scene: Int) {
        ARouter.getInstance().navigation(WechatShareApi::class.java).shareImageToWeChat(context, bitmap, scene)
    }

    override fun shareMusic(
        context: Context,
        url: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        scene: Int
    ) {
        // Title, description, bitmap and scene are passed by name, so they reach the right
        // parameters whatever order shareMusicToWeChat declares them in.
        ARouter.getInstance().navigation(WechatShareApi::class.java)
            .shareMusicToWeChat(
                context,
                url,
                title = title,
                description = description,
                bitmap = bitmap,
                scene = scene
            )
    }

    override fun shareVideo(
        context: Context,
        url: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        scene: Int
    ) {
        ARouter.getInstance().navigation(WechatShareApi::class.java)
            .shareVideoToWeChat(
                context,
                url,
                title = title,
                description = description,
                bitmap = bitmap,
                scene = scene
            )
    }

    override fun shareUrl(
        context: Context,
        url: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        scene: Int
    ) {
        // Unlike the music and video calls, these arguments are positional and must match the
        // parameter order of shareUrlToWeChat.
        ARouter.getInstance().navigation(WechatShareApi::class.java)
            .shareUrlToWeChat(context, url, title, description, bitmap, scene)
    }

    override fun shareMiniProgram(
        context: Context,
        miniProgramId: String,
        path: String,
        title: String,
        description: String,
        bitmap: Bitmap,
        envVersion: String
    ) {
        // Seven positional arguments; envVersion takes the place that scene holds in the other
        // calls.
        ARouter.getInstance().navigation(WechatShareApi::class.java)
            .shareMiniProgramToWeChat(
                context,
                miniProgramId,
                path,
                title,
                description,
                bitmap,
                envVersion
            )
    }
}
