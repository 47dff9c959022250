package com.syvonix.finochat.repository.image.loader

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.syvonix.finochat.services.ServiceFactory
import j.e.a.c as Glide
import j.e.a.q.h_2 as RequestOptions
import j.e.a.q.l.j_2 as ViewTarget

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
    // With no session or an unknown room, nothing loads and the view keeps its current image.
    val room = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(roomId)
    room?.let {
        ImageLoaders.roomAvatarLoader().load(context, ServiceFactory.getInstance().sessionManager.currentSession!!, it, this)
    }
}

/**
 * Only the given options apply; the chat preview defaults are not added.
 */
fun ImageView.loadUrl(url: String, requestOptions: RequestOptions) {
    Glide.a(this).a(url).a(requestOptions).a(this)
}

fun ImageView.loadUrl(url: String) {
    // Uses the chat preview options when none are given.
    Glide.a(this).a(url).a(ImageOptions.chatPreviewOptions).a(this)
}

// The same drawable resource is used for all three fallback images
fun ImageView.loadUrl(url: String, resId: Int, value: Int = 70) {
    val options = RequestOptions()
            .e(resId)
            .b(resId)
            .c(resId)
            .a(value)
            .a()
    Glide.a(this).a(url).a(options).a(this)
}

fun ImageView.loadChatPreviewImage(url: String) {
    ImageLoaders.chatMsgLoader().loadChatPreviewImage(context, url, null, this)
}

/**
 * Unlike the other helpers, this returns the target from the load to the caller.
 */
fun ImageView.loadDrawableRes(resourceId: Int): ViewTarget<ImageView, Drawable> {
    return Glide.e(context).a(resourceId).a(this)
}
