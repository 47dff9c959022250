package com.syvonix.finochat.components.view

import androidx.appcompat.widget.PopupMenu

/**
 * Makes the menu show its items' icons, which a popup menu hides by default. The menu's popup
 * helper is private, so it is reached by reflection; where that fails the icons stay hidden.
 */
fun PopupMenu.setForceShowIcon() {
    try {
        val field = PopupMenu::class.java.getDeclaredField("mPopup")
        field.isAccessible = true
        val helper = field.get(this)
        helper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
            .invoke(helper, true)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
