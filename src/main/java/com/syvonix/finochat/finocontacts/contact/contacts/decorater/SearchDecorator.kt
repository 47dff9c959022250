/*
 * Stateless decorator; unlike DividerDecorator, each construction makes a new instance.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

class SearchDecorator : com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator()
