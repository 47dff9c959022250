package com.syvonix.finochat.finocontacts.contact.rest

/**
 * The same service as getContactsApi(), for callers that read it as a property; each read makes a
 * new proxy.
 */
val contactsApi: ContactsApi
    get() = getContactsApi()
