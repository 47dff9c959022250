/*
 * Gives a message option the state for a security check: whether the message needs one, and a
 * subject that carries the result.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochat.repository.matrix.hasFlag
import io.reactivex.subjects.BehaviorSubject
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

abstract class SecurityOption(event: Event, message: Message) : MsgOption(event, message) {
    /**
     * True only for a media message with flag 2 set, a supported and enabled type, and a url not
     * starting with "mxc:".
     */
    val needCheckSecurity: Boolean get() = message is MediaMessage && message.hasFlag(2) && isTypeSupportAndEnabled() && !message.url.startsWith("mxc:")
    /**
     * Starts empty, so value is null until a result is emitted.
     */
    var isSecurityEnabled: BehaviorSubject<Boolean> = BehaviorSubject.create()
}
