/*
 * A search result whose type is always the file filter, with a default date string.
 */
package com.syvonix.finochatmessage.search.model

import com.syvonix.finochatmessage.search.annotation.FILTER_TYPE_FILE

data class FileSearchResult(
    val matchedString: String?,
    val date: String = "2019/01/01"
) : BaseSearchResult(FILTER_TYPE_FILE)
