/*
 * Wraps a tag user with the uppercased first character of the CharacterParser spelling of its
 * remark, or of toFcid when the remark is empty; that letter drives sorting and section headers.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.model

import android.text.TextUtils

import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.model.tags.TagUser

import java.util.Locale

class TagUsersWrapper(var user: TagUser, var firstLetter: String = "") {
    init {
        val name = if (TextUtils.isEmpty(user.remark)) user.toFcid else user.remark
        val pinyin = CharacterParser.getInstance().getSpelling(name!!)
        firstLetter = pinyin.substring(0, 1).uppercase(Locale.getDefault())
    }
}
