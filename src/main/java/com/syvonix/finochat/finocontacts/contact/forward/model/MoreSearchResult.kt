/*
 * Search row tagged MORE that carries only the matched text.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

class MoreSearchResult constructor(matchedString: String = ""
) : BaseSearchResult(SearchResultType.MORE, matchedString)
