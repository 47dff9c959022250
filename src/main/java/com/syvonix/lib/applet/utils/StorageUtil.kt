package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/**
 * Where the applet runtime keeps its files: the base library (framework) and each applet's package, temp and
 * stored files.
 */
object StorageUtil {

    @JvmStatic
    fun getCacheDir(context: Context): File = File(context.cacheDir, "finapplet")

    @JvmStatic
    fun getFrameworkDir(context: Context): File = File(context.filesDir, "finapplet/framework")

    @JvmStatic
    fun getFrameworkArchivesPath(context: Context): String = File(context.filesDir, "finapplet/archives/framework").absolutePath

    @JvmStatic
    fun isFrameworkExists(context: Context): Boolean = getFrameworkDir(context).list()?.isNotEmpty() == true

    @JvmStatic
    fun getAppletArchivesPath(context: Context, appId: String): String =
        File(context.filesDir, "finapplet/archives/applets/$appId").absolutePath

    @JvmStatic
    fun getAppletsDir(context: Context): File = File(context.filesDir, "finapplet/applets")

    @JvmStatic
    fun getAppletSourcePath(context: Context, appId: String): String = File(getAppletsDir(context), "$appId/source").absolutePath

    @JvmStatic
    fun getAppletStorePath(context: Context, appId: String): String = dirPath(File(getAppletsDir(context), "$appId/store"))

    @JvmStatic
    fun getAppletUserDataPath(context: Context, appId: String): String = dirPath(File(getAppletsDir(context), "$appId/usr"))

    @JvmStatic
    fun getAppletTempPath(context: Context, appId: String): String = dirPath(File(getCacheDir(context), "$appId/tmp"))

    /** The directory, made when missing, with a trailing separator: the API handlers append file names to it. */
    private fun dirPath(dir: File): String = dir.apply { mkdirs() }.absolutePath + File.separator
}
