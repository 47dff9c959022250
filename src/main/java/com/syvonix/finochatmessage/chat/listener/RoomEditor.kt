/*
 * Exposes an EditText through implementing classes.
 */
package com.syvonix.finochatmessage.chat.listener

import android.widget.EditText

interface RoomEditor {

    val editText: EditText

}
