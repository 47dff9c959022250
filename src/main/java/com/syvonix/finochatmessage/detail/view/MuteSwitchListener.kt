/*
 * Turns changes of the room's mute switch into notification rule updates through the activity's
 * BingRulesManager. It reads and writes the activity's mRulesManager, mRoomId and
 * skipMutedResponse, so mRulesManager must be set before the switch can fire.
 */
package com.syvonix.finochatmessage.detail.view

import android.widget.CompoundButton
import android.widget.Toast

import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.util.BingRulesManager

class MuteSwitchListener(private val activity: RoomDetailActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Nothing is sent when the switch already matches the stored state, where checked means
        // notifications are disabled.
        if (activity.mRulesManager!!.isRoomNotificationsDisabled(activity.mRoomId) == isChecked) {
            return
        }
        val state = if (isChecked) BingRulesManager.RoomNotificationState.MENTIONS_ONLY else BingRulesManager.RoomNotificationState.ALL_MESSAGES
        // The flag stays true until either callback resets it, which happens after the switch is
        // re-synced with refreshMuteSwitch.
        activity.skipMutedResponse = true
        activity.mRulesManager!!.updateRoomNotificationState(activity.mRoomId, state, object : BingRulesManager.onBingRuleUpdateListener {
            override fun onBingRuleUpdateFailure(s: String) {
                Toast.makeText(activity, activity.getString(R.string.set_mute_failed), Toast.LENGTH_LONG).show()
                activity.refreshMuteSwitch()
                activity.skipMutedResponse = false
            }

            override fun onBingRuleUpdateSuccess() {
                activity.refreshMuteSwitch()
                activity.skipMutedResponse = false
            }
        })
    }
}
