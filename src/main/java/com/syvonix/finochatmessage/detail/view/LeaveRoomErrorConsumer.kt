/*
 * Logs an error from the leave-room timer with its localized message; one object instance serves
 * every subscription.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

object LeaveRoomErrorConsumer: Consumer<Throwable> {

    override fun accept(t: Throwable) {
        Log.e("RoomDetailActivity", "leaveRoomAction single timer : ${t.localizedMessage}")
    }
}
