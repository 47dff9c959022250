/*
 * Holds one shared log tag; only TagCall itself can reassign it.
 */
package com.syvonix.finochat.repository.widgets

class TagCall {
    companion object {
        var TAG: String = "video_jitsi"
            private set
    }
}
