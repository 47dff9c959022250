package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapFileUtils {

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
