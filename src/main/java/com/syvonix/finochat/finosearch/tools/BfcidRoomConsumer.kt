/*
 * Accepts each QQRoom it is given and discards it with no side effect.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.model.contact.profile.QQRoom

import io.reactivex.functions.Consumer

object BfcidRoomConsumer : Consumer<QQRoom> {
    override fun accept(t: QQRoom) {
        //do nothing
    }
}
