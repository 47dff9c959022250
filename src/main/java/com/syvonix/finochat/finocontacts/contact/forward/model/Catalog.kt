/*
 * Catalog search row with a title, always tagged with the CATALOG type.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

class Catalog constructor(
        val title: String,
        matchedString: String = ""
) : BaseSearchResult(SearchResultType.CATALOG, matchedString)
