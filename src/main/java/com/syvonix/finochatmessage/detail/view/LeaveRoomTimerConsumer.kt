/*
 * When the timer emits, asks the room to leave, skipping the call when mRoom is null.
 */
package com.syvonix.finochatmessage.detail.view

import io.reactivex.functions.Consumer

class LeaveRoomTimerConsumer(val activity: RoomDetailActivity): Consumer<Long> {

    override fun accept(t: Long) {
        activity.mRoom?.leave(LeaveRoomApiCallback(this))
    }
}
