/*
 * Runnable that dismisses the popup given at construction when it runs.
 */
package com.syvonix.finochatmessage.chat.ui

import android.widget.PopupWindow

internal class DismissPopupRunnable(private val pop: PopupWindow) : Runnable {
    override fun run() {
        pop.dismiss()
    }
}
