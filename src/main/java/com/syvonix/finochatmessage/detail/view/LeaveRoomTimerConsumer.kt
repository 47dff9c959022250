package com.syvonix.finochatmessage.detail.view

import k.b.k0.f_2

class LeaveRoomTimerConsumer(val activity: RoomDetailActivity): f_2<Long> {

    override fun accept(t: Long) {
        // The timer value is ignored; a null mRoom skips the leave.
        activity.mRoom?.leave(LeaveRoomApiCallback(this))
    }
}
