/*
 * Provides a menu option on audio messages that switches playback between handset and speaker. Its
 * title names the mode a tap would switch to.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.holders.AudioViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.Message

class AudioPlayModeOption(
    event: Event,
    message: Message,
    val holder: CommonInfoViewHolder
) : MsgOption(event, message) {

    override val menuId = R.id.switch_audio_play_mode

    /**
     * After the base check, the item is relabelled from the holder's state. Handset mode offers
     * speaker, and any other holder or mode offers handset.
     */
    override fun checkEnable() {
        super.checkEnable()
        menuItem.setTitle(
            if (holder is AudioViewHolder && holder.isHandsetMode()) {
                R.string.fc_audio_play_mode_speaker
            } else {
                R.string.fc_audio_play_mode_handset
            }
        )
    }

    /**
     * Tests the message class itself, separately from the type string checked in isTypeSupport.
     */
    override fun isEnabled(): Boolean {
        return message is AudioMessage
    }

    override fun process() {
        (holder as AudioViewHolder).switchAudioPlayMode(!holder.isHandsetMode())
    }

    override fun isTypeSupport(type: String): Boolean {
        return type == Message.MSGTYPE_AUDIO
    }

}
