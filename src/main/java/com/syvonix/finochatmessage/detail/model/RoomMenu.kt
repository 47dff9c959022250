/*
 * Describes one room menu row: its label, icon resource and click handler.
 */
package com.syvonix.finochatmessage.detail.model

import android.view.View

class RoomMenu(val name: String, val icon: Int, val listener: (View) -> Unit)
