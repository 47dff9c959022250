/*
 * Base for search-result rows, holding a type tag and the matched text.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

open class BaseSearchResult constructor(
        val type: String,
        open val matchedString: String = ""
)
