package com.syvonix.utility.media

/**
 * A video for AbsVideoPlayer: where it comes from (e.g. "finchat") and the data the player's
 * subclass loads it from.
 */
data class VideoSource<T>(val mediaSource: String, val source: T)
