/*
 * Produces chat room avatars in three forms: a bitmap returned synchronously, a URL emitted by a
 * Single, or an image loaded straight into an ImageView. Each form first separates direct rooms,
 * which show the other participant's user avatar through the user avatar loader, from group rooms.
 * A group room with an avatar URL has it resolved through the session media cache and loaded by
 * Glide, with channel options for channels and room options otherwise. Without one,
 * RoomAvatarHelper builds a composite from a capped member list. The load that takes a summary
 * adds a Swan branch for dispatch customer-service rooms.
 */
package com.syvonix.finochat.repository.image.loader.implement

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.repository.image.loader.interfaces.IRoomAvatarLoader
import com.syvonix.finochat.repository.image.loader.utils.roomavatar.RoomAvatarHelper
import com.syvonix.finochat.repository.image.loader.utils.roomavatar.RoomAvatarUnjoinedHelper
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.ServiceFactory

import com.bumptech.glide.Glide

import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.Single

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.util.Log

class RoomAvatarLoader : IRoomAvatarLoader {

    companion object {
        private const val TAG = "RoomAvatarLoader"

        /**
         * Upper bound on the members passed to RoomAvatarHelper for a composite avatar, used by
         * every composite path below.
         */
        private const val MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR = 4
    }

    /**
     * Blocks the calling thread: the submit().get() calls wait until Glide has fetched and decoded
     * the image, so callers should run it off the main thread.
     */
    override fun getBitmap(
        context: Context,
        session: MXSession,
        room: Room,
        size: Int,
        isRound: Boolean
    ): Bitmap? {
        // Direct-room detection here reads only room.state.is_direct, while getUrl and the summary
        // load go through RoomSummaryUtils.isDirectRoom.
        if (room.state.is_direct) {
            val oppositeFriendUserId = RoomSummaryUtils.getOppositeFriendUserId(room, session.myUserId)
            return ImageLoaders.userAvatarLoader().getUserBitmap(context, oppositeFriendUserId, size, isRound)
        } else {

            if (!room.avatarUrl.isNullOrEmpty()) {
                // The !! throws a NullPointerException if the session manager has no media cache
                // yet; the same holds at every other mediaCache!! in this class.
                val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache!!
                val avatarUrl =
                    mediaCache.downloadableUrl(room.avatarUrl, -1, -1)

                if (room.state.isChannel) {
                    val options = if (isRound) {
                        ImageOptions.unJoinedChannelRoundAvatarOptions
                    } else {
                        ImageOptions.unJoinedChannelAvatarOptions
                    }

                    // override(size, size) makes Glide return a square bitmap of the requested
                    // size whatever the source dimensions.
                    return Glide.with(context).asBitmap().load(avatarUrl)
                        .apply(options).override(size, size).submit().get()
                } else {
                    val options = if (isRound) {
                        ImageOptions.roomRoundAvatarOptions
                    } else {
                        ImageOptions.roomAvatarOptions
                    }

                    return Glide.with(context).asBitmap().load(avatarUrl)
                        .apply(options).override(size, size).submit().get()
                }

            } else {
                // No avatar URL, so the bitmap is drawn from up to four room members instead of a
                // downloaded image.
                val otherMembers =
                    RoomSummaryUtils.getRoomMembersForBuildAvatar(room, MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR)
                val roomAvatarHelper = RoomAvatarHelper(context, room, otherMembers)
                return roomAvatarHelper.getBitmap(size, isRound)
            }
        }
    }

    override fun getUrl(context: Context, session: MXSession, room: Room): Single<String> {
        // Single.create hands any exception thrown in this block to the subscriber as an error, so
        // a failed lookup or a missing media cache reaches onError rather than crashing.
        return asyncIO(Single.create {
            val url = if (RoomSummaryUtils.isDirectRoom(room, null)) {
                val oppositeFriendUserId = RoomSummaryUtils.getOppositeFriendUserId(room, session.myUserId)
                ImageLoaders.userAvatarLoader().getUrl(oppositeFriendUserId)
            } else {
                // The member list is only used by the composite branch but is computed before the
                // avatar URL check.
                val otherMembers =
                    RoomSummaryUtils.getRoomMembersForBuildAvatar(room, MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR)

                val avatarUrl = room.avatarUrl
                if (!avatarUrl.isNullOrEmpty()) {
                    val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache!!
                    mediaCache.downloadableUrl(room.avatarUrl, -1, -1)
                } else {
                    // Hands the application context to the helper instead of the caller's context.
                    val roomAvatarHelper = RoomAvatarHelper(context.applicationContext, room, otherMembers)
                    roomAvatarHelper.getUrl()
                }
            }
            it.onSuccess(url)
        })
    }

    override fun load(context: Context, session: MXSession, room: Room, view: ImageView) {
        // Passing a null summary means direct-room detection has to rely on the room alone.
        load(context, session, room, null, view)
    }

    /**
     * Always uses the unjoined-channel options whatever the URL points at; load(context, room,
     * view, isRound) routes joined channel rooms through here too.
     */
    override fun loadByUrl(context: Context, url: String, view: ImageView, isRound: Boolean) {
        val options = if (isRound) {
            ImageOptions.unJoinedChannelRoundAvatarOptions
        } else {
            ImageOptions.unJoinedChannelAvatarOptions
        }

        Glide.with(context).load(url)
            .apply(options)
            .into(view)
    }

    /**
     * The helper is built inside the asyncIO-wrapped callable and only then loads into the view;
     * failures are only logged, and disposing the returned Disposable before emission leaves the
     * view untouched.
     */
    override fun loadByUserIds(context: Context, ids: List<String>, view: ImageView, isRound: Boolean): Disposable =
        asyncIO(Observable.fromCallable {
            RoomAvatarUnjoinedHelper(context, ids)
        }).subscribe({
            it.load(view, isRound)
        }, {
            Log.e(TAG, it.localizedMessage)
        })

    override fun load(context: Context, session: MXSession, room: Room, summary: RoomSummary?, view: ImageView, isRound: Boolean) {
        // Check order matters: a direct room shows the friend's avatar even when the Swan feature
        // is on.
        if (RoomSummaryUtils.isDirectRoom(room, summary)) {
            val oppositeFriendUserId = RoomSummaryUtils.getOppositeFriendUserId(room, session.myUserId)
            ImageLoaders.userAvatarLoader().loadByUserId(context, oppositeFriendUserId, view, isRound)
        } else if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()) {
            // A null custService fails the type check below and falls back to the plain room load.
            room.roomTopicProperty.custService.let {
                if (it?.type == "dispatch") {
                    if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
                        // Staff apps show the retail user's avatar; a missing store or user passes
                        // a null user id on.
                        val user = session.dataHandler?.store?.getUser(it.retailId)
                        ImageLoaders.userAvatarLoader().loadByUserId(context, user?.user_id, view, isRound)
                    } else {
                        // An app type that is neither STAFF nor RETAIL leaves the view unchanged.
                        if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
                            // Mode "A" shows the room state avatar, mode "B" the staff user's
                            // avatar, and any other mode loads nothing.
                            when(ServiceFactory.getInstance().options.swan.dispatchMode) {
                                "A" -> {
                                    val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache!!
                                    // Glide.with(view) ties the request to the view's lifecycle;
                                    // userAvatarOptions is applied regardless of isRound.
                                    Glide.with(view)
                                        .load(mediaCache.downloadableUrl(room.state.avatarUrl, -1, -1))
                                        .apply(ImageOptions.userAvatarOptions)
                                        .into(view)
                                }
                                "B" -> {
                                    // Unlike the staff branch, the !! here throws if the data
                                    // handler or store is null.
                                    val user = session.dataHandler!!.store!!.getUser(it.staffId)
                                    ImageLoaders.userAvatarLoader().loadByUserId(context, user?.user_id, view, isRound)
                                }
                                else -> { }
                            }
                        }
                    }
                } else {
                    load(context, room, view, isRound)
                }
            }
        } else {
            load(context, room, view, isRound)
        }
    }

    /**
     * The Disposable returned by subscribe is dropped, so a started composite load cannot be
     * cancelled by the caller.
     */
    @SuppressLint("CheckResult")
    override fun load(context: Context, room: Room, view: ImageView, isRound: Boolean) {
        // Uses isNullOrBlank where getBitmap and getUrl use isNullOrEmpty, so an all-whitespace
        // avatar URL goes to the composite here but to the media cache there.
        if (room.state.is_direct || room.avatarUrl.isNullOrBlank()) {
            val task = Observable.fromCallable {
                val otherMembers =
                    RoomSummaryUtils.getRoomMembersForBuildAvatar(room, MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR)
                RoomAvatarHelper(context.applicationContext, room, otherMembers)
            }

            asyncIO(task).subscribe({
                it.load(view, isRound)
            }, {
                Log.e(TAG, it.localizedMessage)
            })
        } else {
            val mediaCache = ServiceFactory.getInstance().sessionManager.mediaCache!!
            val avatarUrl =
                mediaCache.downloadableUrl(room.avatarUrl, -1, -1)

            // Channels get the unjoined-channel options through loadByUrl; other rooms use the
            // room options below.
            if (room.state.isChannel) {
                loadByUrl(context, avatarUrl, view, isRound)
            } else {
                val options = if (isRound) {
                    ImageOptions.roomRoundAvatarOptions
                } else {
                    ImageOptions.roomAvatarOptions
                }

                Glide.with(context).load(avatarUrl)
                    .apply(options)
                    .into(view)
            }
        }
    }
}
