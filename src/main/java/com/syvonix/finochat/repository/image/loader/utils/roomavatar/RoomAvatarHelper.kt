/*
 * Builds a room avatar by combining member avatars and caches the result as a file. Construction
 * gathers the members' avatar URLs into one RoomBitmaps, which the synthesizer and the cache both
 * share. Each public entry point first looks for a non-empty cache file. If there is none,
 * downloadBitmap fills RoomBitmaps, the synthesizer combines the bitmaps, and the cache saves the
 * result. The file is then delivered as an ImageView load, a Bitmap, a listener callback or the
 * cache id.
 */
package com.syvonix.finochat.repository.image.loader.utils.roomavatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.widget.ImageView

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.image.loader.ImageLoaders.userAvatarLoader
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.sdkcommon.R

import com.bumptech.glide.Glide
import com.uber.autodispose.android.autoDispose

import io.reactivex.Observable
import io.reactivex.Single

import java.io.File

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.util.Log

@SuppressLint("CheckResult")
class RoomAvatarHelper(
    val applicationContext: Context,
    val room: Room,
    private val roomMembers: List<RoomMember>
) {

    /**
     * Holds member URLs and the downloaded bitmaps by index; the synthesizer reads what
     * downloadBitmap stores here.
     */
    private lateinit var mBitmaps: RoomBitmaps
    private lateinit var mCache: RoomBitmapCache
    private lateinit var mSynthesizer: RoomBitmapSynthesizer

    /**
     * createStore must run first, because the synthesizer and the cache both take mBitmaps, and
     * reading the lateinit before it is set throws UninitializedPropertyAccessException.
     */
    init {
        // Throws IllegalArgumentException when an Activity or other non-application context is
        // passed.
        require(this.applicationContext == applicationContext.applicationContext) { "Must use past an application context to avoid memory leak." }
        createStore()
        createSynthesizer()
        createCache()
    }

    private fun createCache() {
        // The room id becomes the cache id, which getUrl returns.
        val cacheId = room.roomId
        mCache = RoomBitmapCache(cacheId, mBitmaps)
    }

    @SuppressLint("CheckResult")
    private fun createStore() {
        val imageUrls: ArrayList<String> = ArrayList(MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR)
        // With no scheduler, fromIterable emits on this thread, so imageUrls is complete before
        // mBitmaps is built below; an error is logged and ends collection early.
        Observable.fromIterable(roomMembers)
            .map {
                // Members with a null userId map to an empty string and are dropped by the next
                // filter.
                it.userId ?: ""
            }
            .filter {
                it.isNotEmpty()
            }
            .map {
                userAvatarLoader().getUrl(it)
            }
            .subscribe({
                imageUrls.add(it)
            }, {
                Log.e(RoomAvatarHelper::class.java.simpleName, "RoomAvatarHelper.createStore()", it)
            })
        mBitmaps = RoomBitmaps().apply {
            this.mImageUrls = imageUrls
            this.mDefImageResId = R.drawable.def_avatar
        }
    }

    private fun createSynthesizer() {
        mSynthesizer =
            RoomBitmapSynthesizer(applicationContext, AVATAR_SIZE, AVATAR_SIZE, mBitmaps)
    }

    // Blocking: fetches each member avatar synchronously
    private fun downloadBitmap() {
        if (!userAvatarLoader().isValidContext(applicationContext)) {
            return
        }

        // After filtering, the index is the URL's position among non-empty URLs, so with URLs
        // ["a", "", "b"], "b" is stored at index 1.
        mBitmaps.mImageUrls
            ?.filter {
                it.isNotEmpty()
            }
            ?.forEachIndexed { index, imageUrl ->
                if (TextUtils.isEmpty(imageUrl)) {
                    mBitmaps.put(index, null)
                } else {
                    try {
                        val bitmap = userAvatarLoader().getBitmapSync(
                            applicationContext,
                            imageUrl,
                            mSynthesizer.getTargetImageSize()
                        )
                        mBitmaps.put(index, bitmap)
                    } catch (e: Exception) {
                        mBitmaps.put(index, null)
                    } catch (e: Throwable) {
                        mBitmaps.put(index, null)
                        throw e
                    }
                }
            }
    }

    private fun loadAsync(view: ImageView, isRound: Boolean) {
        if (mBitmaps.isImageUrlsEmpty())
            return

        // The download, synthesis and save all run only when this Single is subscribed;
        // autoDispose disposes the subscription with the view.
        Single.create<File> {
            downloadBitmap()
            val bitmap = mSynthesizer.synthesizeBitmap()
            val file = mCache.saveFile(bitmap)
            it.onSuccess(file)
        }
            .asyncIO()
            .autoDispose(view)
            .subscribe({
                userAvatarLoader().loadFile(applicationContext, it, view, isRound)
            }, {
                Log.e(RoomAvatarHelper::class.java.simpleName, "loadAsync", it)
            })
    }

    /**
     * Blocks twice: once for a possible download, and again on Glide's get(), which waits for
     * decoding to size by size; call it off the main thread.
     */
    fun getBitmap(size: Int, isRound: Boolean = false): Bitmap {
        val cacheFile = mCache.getFile()
        return if (cacheFile.exists() && cacheFile.isFile && cacheFile.length() > 0) {
            val options = if (isRound) {
                ImageOptions.roomRoundAvatarOptions
            } else {
                ImageOptions.roomAvatarOptions
            }
            Glide.with(applicationContext).asBitmap()
                .load(cacheFile)
                .apply(options)
                .submit(size, size)
                .get()
        } else {
            downloadBitmap()
            val file = mCache.saveFile(mSynthesizer.synthesizeBitmap())
            val options = if (isRound) {
                ImageOptions.roomRoundAvatarOptions
            } else {
                ImageOptions.roomAvatarOptions
            }
            Glide.with(applicationContext)
                .asBitmap()
                .load(file)
                .apply(options)
                .submit(size, size)
                .get()
        }
    }

    /**
     * Returns the room id used as the cache id, not a file path, after making sure the cache file
     * exists.
     */
    fun getUrl(): String {
        val cacheFile = mCache.getFile()
        if (!(cacheFile.exists() && cacheFile.isFile && cacheFile.length() > 0)) {
            downloadBitmap()
            mCache.saveFile(mSynthesizer.synthesizeBitmap())
        }
        return mCache.getCacheId()
    }

    /**
     * A cache hit loads immediately; on a miss with no member URLs, loadAsync returns and the view
     * is left unchanged.
     */
    fun load(view: ImageView, isRound: Boolean = false) {
        val cacheFile = mCache.getFile()
        if (cacheFile.exists() && cacheFile.isFile && cacheFile.length() > 0) {
            userAvatarLoader().loadFile(applicationContext, cacheFile, view, isRound)
        } else {
            loadAsync(view, isRound)
        }
    }

    /**
     * Calls back on the calling thread, passing null when there are no URLs or an Exception
     * occurs; Errors from downloadBitmap are not caught.
     */
    fun load(listener: RoomAvatarListener?) {
        val cacheFile = mCache.getFile()
        if (cacheFile.exists() && cacheFile.isFile && cacheFile.length() > 0) {
            listener?.onReady(cacheFile)
        } else {
            if (mBitmaps.isImageUrlsEmpty()) {
                listener?.onReady(null)
                return
            }
            try {
                downloadBitmap()
                listener?.onReady(mCache.saveFile(mSynthesizer.synthesizeBitmap()))
            } catch (e: Exception) {
                Log.e(RoomAvatarHelper::class.java.simpleName, "load", e)
                listener?.onReady(null)
            }
        }
    }

    interface RoomAvatarListener {
        fun onReady(file: File?)
    }

    companion object {
        private const val TAG = "RoomAvatarHelper"

        /**
         * Used only as the initial capacity of the URL list.
         */
        const val MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR = 4
        /**
         * Passed as both width and height to the synthesizer.
         */
        const val AVATAR_SIZE = 120
    }
}
