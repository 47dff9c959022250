/*
 * Open base class with no members, which each decorator below extends.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

open class BaseDecorator
