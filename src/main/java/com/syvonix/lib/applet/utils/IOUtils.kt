package com.syvonix.lib.applet.utils

import java.io.Closeable

object IOUtils {

    /**
     * Closes each stream that is not null, ignoring the errors of closing.
     */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            try {
                closeable?.close()
            } catch (e: Exception) {
            }
        }
    }
}
