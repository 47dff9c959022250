package com.syvonix.finochat.components.view

import android.widget.TextView

/**
 * Drops the symbol from the end of the text, as left by appending "name、" items one by one.
 */
fun TextView.removeRedundantSymbol(symbol: String) {
    val content = text.toString()
    if (content.endsWith(symbol)) {
        text = content.substring(0, content.length - symbol.length)
    }
}
