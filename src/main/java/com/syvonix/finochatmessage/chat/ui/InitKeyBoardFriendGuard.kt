/*
 * Runs a given keyboard function only when sending is allowed. Group rooms always run it, while
 * direct rooms run it only if the room reports its members as friends. In any other case the
 * function is not run and a short toast is shown instead.
 */
package com.syvonix.finochatmessage.chat.ui

import android.widget.Toast


import com.syvonix.finochatmessage.R

internal class InitKeyBoardFriendGuard(private val listener: KeyBoardFuncHandler) : (() -> Unit) -> Unit {
    override fun invoke(funcBlock: () -> Unit) {
        if (listener.activity.mIsDirect) {
            if (listener.activity.mRoom.isFriendsInDirectRoom()) {
                funcBlock.invoke()
            } else {
                Toast.makeText(
                        listener.activity,
                        R.string.fc_are_not_friends_can_not_send_message_tip,
                        Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            funcBlock.invoke()
        }

    }
}
