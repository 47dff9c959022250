package com.syvonix.lib.applet.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

object BitmapFileUtils {

    /**
     * The file path of a picked media uri: a file uri's own path, or the media store's path of a content uri; null
     * when there is none.
     */
    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
        }
    }

    /** The MD5 of a file, in lower-case hex. */
    @JvmStatic
    fun getFileMd5(file: File): String = FileHashUtils.hashOfFile(file.path)

    /**
     * Writes the bitmap to file in the given format and quality; false when it cannot be written.
     */
    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): Boolean {
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The extension of a file name with its dot (".png"), or "" when it has none.
     */
    @JvmStatic
    fun getFileSuffix(name: String?): String {
        val fileName = name.orEmpty().substringAfterLast('/')
        val dot = fileName.lastIndexOf('.')
        return if (dot < 0) "" else fileName.substring(dot)
    }
}
