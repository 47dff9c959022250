/*
 * Callback through which a search result row reports the chosen name.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter

interface OnResultClickListener {
    fun onChoose(name: CharSequence)
}
