package com.syvonix.lib.applet.keyboard

/**
 * Hears the keyboard height that KeyboardHeightPopup measures: 0 when the keyboard closes.
 */
interface InputListener {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
