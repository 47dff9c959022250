/*
 * Orders wrappers by first letter. "@" sorts before everything and "#" after everything, and other
 * letters use plain string order, so "@" < "A" < "Z" < "#". Equal letters compare as 0.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.model

import android.text.TextUtils

import java.util.Comparator

class TagsUsersWrapperComparator : Comparator<TagUsersWrapper> {
    override fun compare(o1: TagUsersWrapper, o2: TagUsersWrapper): Int {
        return if (TextUtils.equals(o1.firstLetter, o2.firstLetter)) {
            0
        } else if (TextUtils.equals(o1.firstLetter, "@") || TextUtils.equals(o2.firstLetter, "#")) {
            -1
        } else if (TextUtils.equals(o1.firstLetter, "#") || TextUtils.equals(o2.firstLetter, "@")) {
            1
        } else {
            o1.firstLetter.compareTo(o2.firstLetter)
        }
    }
}
