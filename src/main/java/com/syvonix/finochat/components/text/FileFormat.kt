/*
 * Turns a byte count into a short size string, dividing by 1024 at each step until the value falls
 * below one unit.
 */
package com.syvonix.finochat.components.text

import java.math.BigDecimal

fun formatFileSize(bytes: Long): String {

    var fSize = bytes.toDouble()
    val sizeOrigin = fSize / 1024f
    // Below 1024 bytes the raw count is printed with a B suffix, including 0B and negative values
    // such as -5B.
    if (sizeOrigin < 1) {
        return if (bytes == 0L) {
            "0B"
        } else bytes.toString() + "B"
    }
    val sizeKb = sizeOrigin / 1024
    // Kilobytes are rounded half up to whole units: 1536 bytes is 1.5 KB and prints 2KB.
    if (sizeKb < 1) {
        val result1 = BigDecimal(sizeOrigin.toString())
        return result1.setScale(0, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "KB"
    }
    val sizeMb = sizeKb / 1024
    // Megabytes and larger keep two decimals: 1572864 bytes is 1.5 MB and prints 1.50MB.
    if (sizeMb < 1) {
        val result2 = BigDecimal(sizeKb.toString())
        return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "MB"
    }
    val sizeGb = sizeMb / 1024

    return if (sizeGb < 1) {
        val result2 = BigDecimal(sizeMb.toString())
        result2.setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "GB"
    } else {
        val result3 = BigDecimal(sizeGb)
        result3.setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "TB"
    }
}
