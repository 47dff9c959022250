package com.syvonix.finochat.repository.call

/**
 * Helpers for call messages.
 */
object CallUtilities {

    /**
     * A duration in seconds as "mm:ss", or "h:mm:ss" from one hour on: 125 gives "02:05".
     */
    fun formatSecondsToHMS(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format("%02d:%02d", minutes, secs)
        }
    }
}
