/*
 * Declares how a room's avatar is shown: loaded into an ImageView from a room, a room summary,
 * member user ids or an avatar string, or returned as a URL through an RxJava Single or as a
 * Bitmap.
 */
package com.syvonix.finochat.repository.image.loader.interfaces

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

interface IRoomAvatarLoader {
    fun load(context: Context, room: Room, view: ImageView, isRound: Boolean = false)

    fun load(context: Context, session: MXSession, room: Room, view: ImageView)
    fun getUrl(context: Context, session: MXSession, room: Room): Single<String>
    fun load(
        context: Context,
        session: MXSession,
        room: Room,
        roomSummary: RoomSummary?,
        view: ImageView,
        isRound: Boolean = false
    )

    /**
     * Returns the Bitmap directly rather than through a Single, so the caller waits for it; null
     * is a permitted result.
     */
    fun getBitmap(context: Context, session: MXSession, room: Room, size: Int, isRound: Boolean): Bitmap?
    fun loadByUserIds(
        context: Context,
        members: List<String>,
        view: ImageView,
        isRound: Boolean = false
    ): Disposable

    fun loadByUrl(context: Context, roomAvatar: String, view: ImageView, isRound: Boolean = false)
}
