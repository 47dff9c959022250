/*
 * Adds a menu option to audio messages that shows or hides the holder's converted text. It is
 * available only when the chat config enables audio-to-text.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.holders.AudioViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.AudioMessage
import org.gallarel.androidsdk.rest.model.message.Message

class AudioToTextOption(
    event: Event,
    message: Message,
    val holder: CommonInfoViewHolder
) : MsgOption(event, message) {

    override val menuId = R.id.audio_to_text

    /**
     * After the base check, the item is relabelled. Visible converted text offers closing it, and
     * any other case, including non-audio holders, offers conversion.
     */
    override fun checkEnable() {
        super.checkEnable()
        menuItem.setTitle(
            if (holder is AudioViewHolder && holder.isConvertedContentVisible()) {
                R.string.fc_audio_to_text_close
            } else {
                R.string.fc_audio_to_text
            }
        )
    }

    /**
     * Both the message class and the config flag are required, and the flag is read on every call.
     */
    override fun isEnabled(): Boolean {
        return message is AudioMessage && ServiceFactory.getInstance().options.appConfig.chat.audioToText
    }

    override fun process() {
        (holder as AudioViewHolder).changeConvertedContentVisibility()
    }

    override fun isTypeSupport(type: String): Boolean {
        return type == Message.MSGTYPE_AUDIO
    }
}
