package com.syvonix.lib.applet.utils

import java.io.File
import java.security.MessageDigest

object FileHashUtils {

    /**
     * The hash a download URL names: its last path segment without the extension (the server names packages by
     * their MD5).
     */
    @JvmStatic
    fun hashOfUrl(url: String): String =
        url.substringBefore('?').substringAfterLast('/').substringBefore('.').toLowerCase()

    /**
     * The MD5 of a file, in lower-case hex.
     */
    @JvmStatic
    fun hashOfFile(path: String): String {
        val digest = MessageDigest.getInstance("MD5")
        File(path).inputStream().use { input ->
            val buf = ByteArray(8192)
            var read = input.read(buf)
            while (read >= 0) {
                digest.update(buf, 0, read)
                read = input.read(buf)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
