package com.syvonix.lib.applet.core.ext

/**
 * Returns the text after the last dot of the last path segment, or null when it is blank.
 */
internal fun String.fileExt(): String? {
    // Only the last segment is examined. "a/b.tar.gz" gives "gz", and "a.b/c" gives null.
    val extension = substringAfterLast("/").substringAfterLast(".", "")
    return if (extension.isBlank()) {
        null
    } else {
        extension
    }
}

internal fun String.fileName(): String? {
    // A trailing slash gives a blank name, so the result is null.
    val fileName = substringAfterLast("/")
    return if (fileName.isBlank()) {
        null
    } else {
        fileName
    }
}
