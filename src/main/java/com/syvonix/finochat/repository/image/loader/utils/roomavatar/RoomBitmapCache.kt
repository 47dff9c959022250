/*
 * Names and writes the on-disk file for a synthesized room avatar. The id joins the prefix with
 * each index and url, hashes the result with MD5, and places it under the room avatar directory
 * with a .webp suffix. It is fixed at construction and changes whenever the urls or their order
 * change.
 */
package com.syvonix.finochat.repository.image.loader.utils.roomavatar

import android.graphics.Bitmap
import com.syvonix.finochat.repository.Constants
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.MD5Utils
import java.io.File

class RoomBitmapCache(
    cacheIdPrefix: String,
    private val mBitmaps: RoomBitmaps
) {

    companion object {
        private const val FILE_FORMAT_WEBP = ".webp"
    }

    private val mCacheId = buildCacheId(cacheIdPrefix)

    private fun buildCacheId(cacheIdPrefix: String): String {
        val size = mBitmaps.size()
        val stringBuilder = StringBuilder(cacheIdPrefix)
        (0 until size)
            .forEach {
                stringBuilder.append("_").append(it).append(mBitmaps.mImageUrls?.get(it))
            }
        return "${Constants.SDK_DIRECTORY_ROOM_AVATAR}${File.separator}${MD5Utils.getMD5String(stringBuilder.toString())}$FILE_FORMAT_WEBP"
    }

    fun getCacheId(): String {
        return mCacheId
    }

    fun getFile(): File {
        return File(mCacheId)
    }

    /**
     * Each call writes to the same path and returns that File.
     */
    fun saveFile(bitmap: Bitmap): File = File(mCacheId).apply {
        FileUtils.saveBitmap(file = this, bitmap = bitmap)
    }
}
