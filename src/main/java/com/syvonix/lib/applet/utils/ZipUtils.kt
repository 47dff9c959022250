/*
 * Unpacks a zip stream entry by entry, creating folders as needed and writing each file under a
 * root folder. The walk stops with false at the first entry whose resolved path falls outside that
 * root.
 */
package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Unpacks a zip stream into dir; an entry that would land outside dir fails the whole unpacking.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun unzip(input: InputStream, dir: String): Boolean {
        val root = File(dir).canonicalFile
        root.mkdirs()
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(root, entry.name).canonicalFile
                // Both paths are canonical, so an entry such as "../x" resolves above root and
                // fails this check. The added separator also stops a sibling folder like "rootX"
                // from passing as a prefix match.
                if (!file.path.startsWith(root.path + File.separator)) {
                    return false
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, and nextEntry then
                    // moves on to the next one.
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
        return true
    }
}
