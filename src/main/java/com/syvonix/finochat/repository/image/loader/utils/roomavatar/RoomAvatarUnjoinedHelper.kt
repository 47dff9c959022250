/*
 * Builds a composite room avatar from member ids and delivers it as a cached webp file, as that
 * file's path, or straight into an ImageView. The constructor turns the ids into avatar urls in a
 * RoomBitmaps store, and both the synthesizer and the cache read that store. Each entry point
 * checks the cache file first. On a miss it calls downloadBitmap to fill the store slot by slot,
 * then synthesizeBitmap draws the grid. getUrl and load(listener) build and write the file on the
 * calling thread, while load(view) without a cached file synthesizes through asyncIO and never
 * writes the file.
 */
package com.syvonix.finochat.repository.image.loader.utils.roomavatar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.widget.ImageView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdkcommon.R
import io.reactivex.Single
import org.gallarel.androidsdk.util.Log
import java.io.File

@SuppressLint("CheckResult")
class RoomAvatarUnjoinedHelper(val mContext: Context, private val mRoomMembers: List<String>) {

    companion object {
        private const val TAG = "RoomAvatarUnjoinedHelper"
    }

    /**
     * Order matters here: the synthesizer and the cache both take mBitmaps, and the cache id is
     * hashed from its urls at construction, so the store must be built first.
     */
    init {
        createStore()
        createSynthesizer()
        createCache()
    }

    private lateinit var mBitmaps: RoomBitmaps
    private lateinit var mSynthesizer: RoomBitmapSynthesizer
    private lateinit var mCache: RoomBitmapCache

    private fun createCache() {
        // The timestamp in the prefix goes into the hashed id, so helpers built at different
        // milliseconds get different files even for the same members.
        mCache = RoomBitmapCache("unjoined_room_${System.currentTimeMillis()}", mBitmaps)
    }

    @SuppressLint("CheckResult")
    private fun createStore() {
        val avatarUrls = mutableListOf<String>()
        // Blank ids are dropped before the cap is applied, so up to the cap non-blank members each
        // yield one url, in list order.
        mRoomMembers
            .filter { it.isNotBlank() }
            .take(RoomAvatarHelper.MAX_ROOM_MEMBERS_COUNT_FOR_AVATAR)
            .forEach {
                val url = ImageLoaders.userAvatarLoader().getUrl(it)
                avatarUrls.add(url)
            }

        mBitmaps = RoomBitmaps().apply {
            mImageUrls = avatarUrls
            mDefImageResId = R.drawable.def_avatar
        }
    }

    private fun createSynthesizer() {
        mSynthesizer = RoomBitmapSynthesizer(mContext, RoomAvatarHelper.AVATAR_SIZE, RoomAvatarHelper.AVATAR_SIZE, mBitmaps)
    }

    private fun downloadBitmap() {
        if (!ImageLoaders.userAvatarLoader().isValidContext(mContext)) return
        // Indices follow the url list. An empty url or a failed fetch stores null, so that slot
        // later falls back to the default image.
        mBitmaps.mImageUrls?.let { urls ->
            urls.forEachIndexed { index, url ->
                if (TextUtils.isEmpty(url)) {
                    mBitmaps.put(index, null)
                } else {
                    var bitmap: Bitmap? = null
                    // Each image is requested at the synthesizer's cell size, so the fetched
                    // images match the cells they are drawn into.
                    try {
                        bitmap =
                            ImageLoaders
                                .userAvatarLoader()
                                .getBitmapSync(mContext, url, mSynthesizer.getTargetImageSize())
                    } catch (e: Exception) {
                        // Any exception is swallowed here, and the finally block stores null for
                        // this slot.
                        bitmap = null
                    } finally {
                        mBitmaps.put(index, bitmap)
                    }
                }
            }
        }
    }

    private fun loadAsync(view: ImageView, isRound: Boolean) {
        // With no urls there is nothing to draw, so the view is left untouched.
        if (mBitmaps.isImageUrlsEmpty()) return
        // The download and the drawing both run inside the Single, so asyncIO decides their
        // thread, and any error is only logged.
        Single.create<Bitmap> {
            downloadBitmap()
            it.onSuccess(mSynthesizer.synthesizeBitmap())
        }.asyncIO().subscribe({
            ImageLoaders.userAvatarLoader().loadObject(mContext, it, view, isRound)
        }, {
            Log.e(TAG, it.localizedMessage)
        })
    }

    fun getUrl(): String {
        mCache.getFile().let {
            // A missing, non-file or empty file counts as a miss and is rebuilt and written before
            // the id is returned.
            if (!it.exists() || !it.isFile || it.length() <= 0) {
                downloadBitmap()
                mCache.saveFile(mSynthesizer.synthesizeBitmap())
            }
            // This returns the local cache path, not a remote url.
            return mCache.getCacheId()
        }
    }

    fun load(view: ImageView, isRound: Boolean = false) {
        mCache.getFile().let {
            if (it.exists() && it.isFile && it.length() > 0) {
                ImageLoaders.userAvatarLoader().loadFile(mContext, it, view, isRound)
            } else {
                loadAsync(view, isRound)
            }
        }
    }


    interface RoomAvatarListener {
        fun onReady(file: File?)
    }

    /**
     * This is synchronous: the listener is called before it returns, with the cached file, the
     * newly written file, or null when there are no urls or building throws.
     */
    fun load(listener: RoomAvatarListener?) {
        mCache.getFile().let {
            if (!it.exists() || !it.isFile || it.length() <= 0) {
                if (mBitmaps.isImageUrlsEmpty()) {
                    listener?.onReady(null)
                } else {
                    try {
                        downloadBitmap()
                        listener?.onReady(mCache.saveFile(mSynthesizer.synthesizeBitmap()))
                    } catch (e: Exception) {
                        Log.e(TAG, e.localizedMessage)
                        listener?.onReady(null)
                    }
                }
            } else {
                listener?.onReady(it)
            }
        }
    }

}
