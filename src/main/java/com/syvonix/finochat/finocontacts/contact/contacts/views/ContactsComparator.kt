/*
 * Orders Friend entries by comparing their pinyin strings in plain lexicographic String order.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.views

import com.syvonix.finochat.model.db.Friend

object ContactsComparator : Comparator<Friend> {

    override fun compare(o1: Friend, o2: Friend): Int = o1.pinyin.compareTo(o2.pinyin)

}
