/*
 * Provides `ImageView` extension functions for loading images. Avatar and chat-preview loads go
 * through the matching `ImageLoaders` loader. Plain URL and resource loads call Glide directly
 * with preset or caller-supplied request options.
 */
package com.syvonix.finochat.repository.image.loader

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.syvonix.finochat.services.ServiceFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget

fun avatarUrl(userId: String): String {
    return ImageLoaders.userAvatarLoader().getUrl(userId)
}

fun ImageView.loadAvatarUrl(url: String) {
    ImageLoaders.userAvatarLoader().loadByUrl(context, url, this)
}

fun ImageView.loadUserAvatar(userId: String) {
    ImageLoaders.userAvatarLoader().loadByUserId(context, userId, this)
}

fun ImageView.loadGroupAvatar(roomId: String) {
    // With no session or an unknown room, nothing is requested and the view keeps whatever image
    // it already shows.
    val room = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(roomId)
    room?.let {
        ImageLoaders.roomAvatarLoader().load(context, ServiceFactory.getInstance().sessionManager.currentSession!!, it, this)
    }
}

/**
 * The caller's options are applied as given, with no defaults merged in.
 */
fun ImageView.loadUrl(url: String, requestOptions: RequestOptions) {
    Glide.with(this).load(url).apply(requestOptions).into(this)
}

fun ImageView.loadUrl(url: String) {
    // Without explicit options, the chat-preview preset is used.
    Glide.with(this).load(url).apply(ImageOptions.chatPreviewOptions).into(this)
}

// The same drawable resource is used for all three fallback images
fun ImageView.loadUrl(url: String, resId: Int, size: Int = 70) {
    // `override` with one value fixes both width and height, so the default 70 requests a 70×70
    // image.
    val options = RequestOptions()
            .placeholder(resId)
            .error(resId)
            .fallback(resId)
            .override(size)
            .autoClone()
    Glide.with(this).load(url).apply(options).into(this)
}

fun ImageView.loadChatPreviewImage(url: String) {
    ImageLoaders.chatMsgLoader().loadChatPreviewImage(context, url, null, this)
}

/**
 * The Glide target is returned so the caller can later clear or track this request.
 */
fun ImageView.loadDrawableRes(resourceId: Int): ViewTarget<ImageView, Drawable> {
    return Glide.with(context).load(resourceId).into(this)
}
