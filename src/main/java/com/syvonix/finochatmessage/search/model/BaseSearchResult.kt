/*
 * Open base for search results, holding their filter type string.
 */
package com.syvonix.finochatmessage.search.model

import com.syvonix.finochatmessage.search.annotation.FilterType

open class BaseSearchResult(
    @FilterType
    val type: String
)
