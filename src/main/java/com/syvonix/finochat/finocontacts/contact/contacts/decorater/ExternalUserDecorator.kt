/*
 * Decorator holding a mutable divider flag, true by default, and a name that starts empty.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

class ExternalUserDecorator(var divider: Boolean = true, var name: String = "") : BaseDecorator()
