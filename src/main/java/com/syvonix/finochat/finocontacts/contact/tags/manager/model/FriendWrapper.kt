/*
 * Wraps a TagUser for the tag list, giving it a header letter and identity by toFcid, so list
 * lookups and removal match rows by user id.
 */
package com.syvonix.finochat.finocontacts.contact.tags.manager.model

import android.text.TextUtils
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.model.tags.TagUser
import java.util.Locale

class FriendWrapper(val tagUser: TagUser) {

    var firstLetter: String = ""
        get() {
            val remark = if (TextUtils.isEmpty(tagUser.remark)) {
                tagUser.toFcid
            } else {
                tagUser.remark
            }
            val spelling = CharacterParser.getInstance().getSpelling(remark!!)
            val ascii = spelling.substring(0, 1)
            return ascii.uppercase(Locale.getDefault())
        }

    override fun equals(other: Any?): Boolean {
        return other is FriendWrapper && other.tagUser.toFcid == tagUser.toFcid
    }

    override fun hashCode(): Int {
        return tagUser.toFcid!!.hashCode()
    }
}
