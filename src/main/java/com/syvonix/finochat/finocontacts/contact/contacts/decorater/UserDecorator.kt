/*
 * Decorator wrapping a Friend, plus a mutable character string that starts empty.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

import com.syvonix.finochat.model.db.Friend

class UserDecorator(val user: Friend) : BaseDecorator() {
    var character = ""
}
