/*
 * Shows an archive-failed toast when the archive request errors, then logs the throwable under the
 * activity's tag.
 */
package com.syvonix.finochatmessage.detail.view

import android.widget.Toast

import com.syvonix.finochat.utils.Log

import io.reactivex.functions.Consumer

class ArchiveChannelErrorConsumer(private val outer: ArchiveChannelCloseCallback): Consumer<Throwable> {

    override fun accept(error: Throwable) {
        Toast.makeText(outer.activity, "归档失败", Toast.LENGTH_SHORT).show()
        Log.e("RoomDetailActivity", "clickBtnDeleteExit", error)
    }
}
