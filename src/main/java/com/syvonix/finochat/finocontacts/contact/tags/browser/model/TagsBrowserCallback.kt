package com.syvonix.finochat.finocontacts.contact.tags.browser.model

/**
 * The tag browser, reloaded after a tag is deleted.
 */
interface TagsBrowserCallback {
    fun onRefresh()
}
