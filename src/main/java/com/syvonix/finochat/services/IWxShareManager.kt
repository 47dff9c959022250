/*
 * Sharing to WeChat of text, an image, music, video, a link or a mini program; unlike the other
 * services here it does not extend IProvider.
 */
package com.syvonix.finochat.services

import android.content.Context
import android.graphics.Bitmap

interface IWxShareManager {

    fun shareText(context: Context, text: String, scene: Int)

    fun shareImage(context: Context, bitmap: Bitmap, scene: Int)

    fun shareMusic(context: Context, url: String, title: String, description: String, bitmap: Bitmap, scene: Int)

    fun shareVideo(context: Context, url: String, title: String, description: String, bitmap: Bitmap, scene: Int)

    fun shareUrl(context: Context, url: String, title: String, description: String, bitmap: Bitmap, scene: Int)

    /**
     * The mini program call takes envVersion where the others take scene.
     */
    fun shareMiniProgram(context: Context, miniProgramId: String, path: String, title: String,
                         description: String, bitmap: Bitmap, envVersion: String)
}
