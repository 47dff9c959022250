/*
 * Sorts tag results by the upper-cased spelling that CharacterParser returns for each tag, with a
 * null tag read as an empty string.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools

import android.text.TextUtils
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.model.tags.TagResult

class TagResultComparator : Comparator<TagResult> {

    private fun firstLetter(result: TagResult): String {
        return CharacterParser.getInstance()
            .getSpelling(result.tag ?: "")
            .toUpperCase()
    }

    // "@" sorts before everything, "#" after everything
    override fun compare(o1: TagResult, o2: TagResult): Int {
        // The first branch wins ties: for o1 "#" and o2 "@", this test fails and the next returns
        // 1. Each firstLetter call converts again, so o1 may be converted up to three times.
        return if (TextUtils.equals(firstLetter(o1), "@") || TextUtils.equals(firstLetter(o2), "#")) {
            -1
        } else if (TextUtils.equals(firstLetter(o1), "#") || TextUtils.equals(firstLetter(o2), "@")) {
            1
        } else {
            firstLetter(o1).compareTo(firstLetter(o2))
        }
    }
}
