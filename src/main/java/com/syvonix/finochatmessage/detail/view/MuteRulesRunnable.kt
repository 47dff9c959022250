/*
 * Posted through runOnUiThread, so the mute switch is redrawn on the UI thread.
 */
package com.syvonix.finochatmessage.detail.view

class MuteRulesRunnable(private val outer: MuteRulesListener): Runnable {

    override fun run() {
        outer.activity.refreshMuteSwitch()
    }
}
