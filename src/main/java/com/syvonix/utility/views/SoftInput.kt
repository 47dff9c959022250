package com.syvonix.utility.views

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Focuses the view and opens the soft keyboard for it.
 */
fun View.showSoftInput() {
    requestFocus()
    val methodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    methodManager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
