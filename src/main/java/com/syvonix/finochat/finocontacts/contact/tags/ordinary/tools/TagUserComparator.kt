/*
 * Sorts tag users by the spelling of their display name, which is the remark when it is non-empty
 * and toFcid otherwise.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools

import android.text.TextUtils
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.model.tags.TagUser

class TagUserComparator : Comparator<TagUser> {

    private fun firstLetter(user: TagUser): String {
        // If the remark is empty and toFcid is null, the !! on the next line throws instead of
        // returning a key.
        val name = if (TextUtils.isEmpty(user.remark)) user.toFcid else user.remark
        return CharacterParser.getInstance()
            .getSpelling(name!!.toLowerCase())
    }

    // "@" sorts before everything, "#" after everything
    override fun compare(o1: TagUser, o2: TagUser): Int {
        // Same edge ordering as TagResultComparator: for o1 "@" and o2 "#", -1 is returned from
        // this first check.
        return if (TextUtils.equals(firstLetter(o1), "@") || TextUtils.equals(firstLetter(o2), "#")) {
            -1
        } else if (TextUtils.equals(firstLetter(o1), "#") || TextUtils.equals(firstLetter(o2), "@")) {
            1
        } else {
            firstLetter(o1).compareTo(firstLetter(o2))
        }
    }
}
