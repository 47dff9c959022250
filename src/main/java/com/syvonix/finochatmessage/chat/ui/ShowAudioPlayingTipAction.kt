/*
 * Sets the tip's icon and text for handset or speaker playback, and in handset mode fades the tip
 * in and later hides it through the given hide action.
 */
package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.finochatmessage.R

internal class ShowAudioPlayingTipAction(
        private val activity: RoomActivity,
        private val isHandsetMode: Boolean,
        private val hide: HideAudioPlayingTipAction
) : () -> Unit {
    override fun invoke() {
        val textId: Int
        val imgId: Int
        if (isHandsetMode) {
            textId = R.string.fc_is_playing_with_handset
            imgId = R.drawable.fc_ic_voice_earpiece
        } else {
            textId = R.string.fc_is_playing_with_speaker
            imgId = R.drawable.fc_ic_voice_speaker
        }
        activity.findViewById<ImageView>(R.id.ivAudioPlayingTip)
                .setImageResource(imgId)
        activity.findViewById<TextView>(R.id.tvAudioPlayingTip)
                .setText(textId)
        // In speaker mode only the icon and text change, and the tip keeps whatever visibility it
        // already had.
        if (isHandsetMode) {
            val tip = activity.findViewById<RelativeLayout>(R.id.rlAudioPlayingTip)
            tip.visibility = View.VISIBLE
            // The fade-in takes 1000 ms, and the hide action starts 3500 ms after that. The tip
            // therefore begins fading out about 4.5 s after this call.
            tip.animate()
                    .alpha(1f)
                    .setDuration(1000)
                    .withEndAction { tip.postDelayed({ hide() }, 3500) }
        }
    }
}
