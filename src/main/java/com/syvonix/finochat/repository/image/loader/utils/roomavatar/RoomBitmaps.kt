/*
 * Holds the bitmaps, image URLs and default drawable id used to build one room avatar, with
 * bitmaps keyed by integer index. Callers fill slots with put and read them with get, and size
 * reports how many URLs count, capped at nine.
 */
package com.syvonix.finochat.repository.image.loader.utils.roomavatar

import android.graphics.Bitmap
import android.util.SparseArray
import androidx.annotation.DrawableRes

class RoomBitmaps {
    private var mBitmaps: SparseArray<Bitmap?>? = null
    var mImageUrls: List<String>? = null
    @DrawableRes
    var mDefImageResId = 0

    /**
     * Returns null both before the first put and for an index that was never stored.
     */
    operator fun get(index: Int): Bitmap? {
        return if (mBitmaps == null) null else mBitmaps!![index]
    }

    fun put(index: Int, bm: Bitmap?) {
        // LOCK lives in the companion object, so every instance shares this one lock.
        synchronized(LOCK) {
            if (mBitmaps == null) {
                mBitmaps = SparseArray()
            }
            mBitmaps!!.put(index, bm)
        }
    }

    fun size(): Int {
        if (mImageUrls != null) {
            val tempImageUrls: List<String?> = mImageUrls!!
            // For example, twelve URLs give 9, four give 4, and a null list gives 0.
            return if (tempImageUrls.size > MAXSIZE) MAXSIZE else tempImageUrls.size
        }
        return 0
    }

    fun isImageUrlsEmpty(): Boolean {
            if (mImageUrls != null) {
                val tempImageUrls: List<String?> = mImageUrls!!
                return tempImageUrls.size == 0
            }
            return true
        }

    companion object {
        private val LOCK = Any()
        private const val MAXSIZE = 9
    }
}
