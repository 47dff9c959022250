/*
 * An InputFilter that rejects a lone space and trims inserted text so the field never grows past
 * maxLen characters.
 */
package com.syvonix.finochat.components.text

import android.text.InputFilter
import android.text.Spanned

class MaxLengthFilter(private val maxLen: Int) : InputFilter {
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        if(source == " ") {
            return ""
        }
        // This is the room left once the replaced span is removed. With maxLen 10 and 8 characters
        // present, typing 5 without replacing any gives keep 2, so only the first 2 are inserted.
        // Returning null accepts the input unchanged.
        val keep = maxLen - (dest.length - (dend - dstart))
        return if(keep > 0) {
            if(keep < (end - start)) {
                source?.subSequence(start, start + keep)
            } else {
                null
            }
        } else {
            ""
        }
    }
}
