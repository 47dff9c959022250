/*
 * Fades the audio-playing tip out over one second, then sets it to GONE so that the transparent
 * view no longer takes up layout space.
 */
package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.RelativeLayout

import com.syvonix.finochatmessage.R

internal class HideAudioPlayingTipAction(private val activity: RoomActivity) : () -> Unit {
    override fun invoke() {
        val tip = activity.findViewById<RelativeLayout>(R.id.rlAudioPlayingTip)
        tip.animate()
                .alpha(0f)
                .setDuration(1000)
                .withEndAction { tip.visibility = View.GONE }
    }
}
