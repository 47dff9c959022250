/*
 * Handles a forward request for a space file. Voice messages cannot be forwarded, so for them only
 * an alert with a confirm button is shown. Any other file opens SpaceForwardActivity.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.netdisk.securityWall.SpaceForwardActivity
import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.model.message.Message

internal class ShowFileOptionMenuAlertAction(private val file: SpaceFile, private val activity: Activity, private val type: SpaceType) : () -> Any {
    override fun invoke(): Any {
        // A null message or a non-audio msgtype goes to the forward branch.
        return if (file.message?.msgtype == Message.MSGTYPE_AUDIO) {
            activity.alert(activity.getString(R.string.unable_forward_voice_message)) {
                positiveButton(activity.getString(R.string.confirm)) {
                    it.dismiss()
                }
            }.show()
        } else {
            // The flag is true only when the space type is Room.
            SpaceForwardActivity.start(
                activity, file, type == SpaceType.Room
            )
        }
    }
}
