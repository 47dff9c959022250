/*
 * Sorts wrappers by pinyin, with entries whose pinyin starts with '@' placed before all others and
 * those starting with '#' placed after all others. Entries that share a first character, or where
 * neither side is special, fall back to a plain string comparison.
 */
package com.syvonix.finochat.finocontacts.contact.organization.adapter

import com.syvonix.finochat.model.db.OrganizationUserWrapper

/**
 * 自定义排序：字母:相等或者大于（#）、小于（@）
 */
object UserTopTimeComparator : Comparator<OrganizationUserWrapper> {
    override fun compare(o1: OrganizationUserWrapper, o2: OrganizationUserWrapper): Int {
        // Reading index 0 throws on an empty pinyin string, so every wrapper must carry at least
        // one character.
        val letter1 = o1.pinyin[0]
        val letter2 = o2.pinyin[0]
        // The checks run in order. For "@a" vs "#b", the second branch returns -1; for "#x" vs
        // "a", the third returns 1; for "b" vs "a", the fallback gives a positive result.
        return when {
            (letter1 == letter2) -> o1.pinyin.compareTo(o2.pinyin)

            (letter1 == '@' || letter2 == '#') -> -1

            (letter1 == '#' || letter2 == '@') -> 1

            else -> {
                o1.pinyin.compareTo(o2.pinyin)
            }
        }
    }
}
