package com.syvonix.finochat.share

import android.util.Patterns

import com.syvonix.finochat.model.room.UrlPreviewReq
import com.syvonix.finochat.model.share.SharedUrl
import com.syvonix.finochat.rest.RetrofitUtil

import io.reactivex.Observable

/**
 * The first web address in the shared text, or "" when it has none.
 */
fun String?.findUrl(): Observable<String> = Observable.fromCallable {
    val matcher = Patterns.WEB_URL.matcher(this ?: "")
    if (matcher.find()) matcher.group() else ""
}

/**
 * The server's preview of a shared address (title, description, image and site), as sent in an
 * m.url message.
 */
fun String?.getSharedUrlObservable(): Observable<SharedUrl> =
    RetrofitUtil.apiService()
        .getUrlPreview(UrlPreviewReq("url", this))
        .map { SharedUrl(it.title, it.description, it.url ?: this ?: "", it.image, it.domain) }
