package com.syvonix.finochat.finocontacts.contact.contacts.model

/**
 * A contacts page that the selector can ask to reload.
 */
interface FragmentCallback {
    fun onRefresh()
}
