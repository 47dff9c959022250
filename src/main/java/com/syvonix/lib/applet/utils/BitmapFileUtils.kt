package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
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

    /** The extension of a path with its dot (".mp4"), or "" when it has none. */
    @JvmStatic
    fun getExtension(path: String?): String = getFileSuffix(path)

    /** Copies the file at src to dest, making dest's folder; false when it cannot be copied. */
    @JvmStatic
    fun copyFile(src: String, dest: String): Boolean {
        return try {
            File(src).copyTo(File(dest), true)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** The size in bytes of the file at path (0 when there is none). */
    @JvmStatic
    fun getFileSize(path: String): Long = File(path).length()

    /** A new file of that name in the camera's folder (DCIM), the folder made when needed. */
    @JvmStatic
    fun createFile(name: String): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        dir.mkdirs()
        return File(dir, name)
    }

    /** A content uri for the file, served by the app's FileProvider ("<package>.fileprovider"). */
    @JvmStatic
    fun getUriForFile(activity: Activity, file: File): Uri =
        FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)

    /** A new entry of the media store (videos for a video/ type, else images) with that name and type; null when it cannot be made. */
    @JvmStatic
    fun createMediaStoreUri(activity: Activity, name: String, mimeType: String): Uri? {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        val collection = if (mimeType.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return activity.contentResolver.insert(collection, values)
    }
}
