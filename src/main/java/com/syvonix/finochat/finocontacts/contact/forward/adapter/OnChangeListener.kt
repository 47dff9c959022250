/*
 * Callbacks for a room summary being added to or removed from a selection.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter

import org.gallarel.androidsdk.data.RoomSummary

interface OnChangeListener {

    fun onAdded(roomSummary: RoomSummary)

    fun onRemoved(roomSummary: RoomSummary)
}
