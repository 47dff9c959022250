package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

object LeaveRoomErrorConsumer: f_2<Throwable> {

    override fun accept(t: Throwable) {
        // Only logs; no leave request is sent on this path.
        Log.e("RoomDetailActivity", "leaveRoomAction single timer : ${t.localizedMessage}")
    }
}
