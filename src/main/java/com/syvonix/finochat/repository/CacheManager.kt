/*
 * Clears and measures two caches: Glide's disk cache and the room avatar folder under
 * Constants.SDK_DIRECTORY_ROOM_AVATAR.
 */
package com.syvonix.finochat.repository

import android.content.Context
import android.os.Looper
import com.bumptech.glide.Glide
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.utils.Log
import java.io.File

fun clearCache(context: Context) {
    try {
        // Glide refuses clearDiskCache on the main thread, so there it runs on a new thread, and
        // this function returns before clearing finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread(Runnable { Glide.get(context).clearDiskCache() }).start()
        } else {
            Glide.get(context).clearDiskCache()
        }
    } catch (e: Throwable) {
        Log.e("CacheManager", e.localizedMessage)
    }
    FileUtils.deleteChildrenInDirectory(Constants.SDK_DIRECTORY_ROOM_AVATAR);
}

fun getCacheSize(context: Context): Long {
    val diskCacheDirSize = try {
        // Glide's default internal disk cache folder name; any failure counts this part as 0.
        getFolderSize(File(context.cacheDir.path + "/image_manager_disk_cache"))
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
    val roomAvatarSize = getGroupRoomAvatarFilesSize()
    return diskCacheDirSize + roomAvatarSize
}

private fun getFolderSize(file: File): Long {
    var size = 0L
    try {
        // listFiles returns null for a missing or unreadable folder, so !! throws, the catch logs
        // it and the size summed so far (0 here) is returned; subfolders are added by recursion.
        file.listFiles()!!.forEach { file ->
            size = if (file.isDirectory)
                size + getFolderSize(file)
            else size + file.length()
        }
        return size
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return size
}

private fun getGroupRoomAvatarFilesSize(): Long {
    return FileUtils.getFolderSize(File(Constants.SDK_DIRECTORY_ROOM_AVATAR))
}
