package com.syvonix.finochatmessage.detail.view

import android.widget.Toast

import com.syvonix.finochat.utils.Log

import k.b.k0.f_2

class ArchiveChannelErrorConsumer(private val outer: ArchiveChannelCloseCallback): f_2<Throwable> {

    /**
     * Runs when the request itself fails, so there is no status code to show.
     */
    override fun accept(error: Throwable) {
        Toast.makeText(outer.activity, "归档失败", Toast.LENGTH_SHORT).show()
        Log.e("RoomDetailActivity", "clickBtnDeleteExit", error)
    }
}
