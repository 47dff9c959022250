/*
 * Stateless singleton subtype of BaseDecorator, so every use shares one instance.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

object DividerDecorator : BaseDecorator()
