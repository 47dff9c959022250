/*
 * Builds a TagSearchResult from a SearchContactInfo. The keyword is the part of the name that
 * getMatchedString finds for the search key, or the raw key when that result is null or empty. A
 * null practice number, phone, email or hotline becomes an empty string. The name, tags, fcid and
 * matchTag pass through as they are.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.finosearch.model.TagSearchResult
import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo

class TagMapper(private val key: String) : (SearchContactInfo) -> TagSearchResult {
    override fun invoke(info: SearchContactInfo): TagSearchResult {
        val keyword = info.name.getMatchedString(key)
        return if (!keyword.isNullOrEmpty()) {
            TagSearchResult(
                keyword,
                info.name,
                info.tags,
                info.fcid,
                info.practiceNum ?: "",
                info.phone ?: "",
                info.email ?: "",
                info.hotline ?: "",
                info.matchTag
            )
        } else {
            // Fallback when the name yields no match: the search key itself is stored as the
            // keyword.
            TagSearchResult(
                key,
                info.name,
                info.tags,
                info.fcid,
                info.practiceNum ?: "",
                info.phone ?: "",
                info.email ?: "",
                info.hotline ?: "",
                info.matchTag
            )
        }
    }
}
