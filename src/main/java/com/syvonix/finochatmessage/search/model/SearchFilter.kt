/*
 * A filter's type key and display name, kept intact by @Keep when code is shrunk.
 */
package com.syvonix.finochatmessage.search.model

import androidx.annotation.Keep
import com.syvonix.finochatmessage.search.annotation.FilterType

@Keep
class SearchFilter(
    @FilterType
    val type: String,
    val name: String
)
