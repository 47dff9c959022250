package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.finosearch.model.TagSearchResult
import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo

class TagMapper(private val key: String) : (SearchContactInfo) -> TagSearchResult {
    override fun invoke(p1: SearchContactInfo): TagSearchResult {
        // Prefers the part of the name that matches the key; with no match the raw key is used
        // instead.
        val keyword = p1.name.getMatchedString(key)
        return if (!keyword.isNullOrEmpty()) {
            // Both branches differ only in the keyword; null practice number, phone, email and
            // hotline become empty strings.
            TagSearchResult(
                keyword,
                p1.name,
                p1.tags,
                p1.fcid,
                p1.practiceNum ?: "",
                p1.phone ?: "",
                p1.email ?: "",
                p1.hotline ?: "",
                p1.matchTag
            )
        } else {
            TagSearchResult(
                key,
                p1.name,
                p1.tags,
                p1.fcid,
                p1.practiceNum ?: "",
                p1.phone ?: "",
                p1.email ?: "",
                p1.hotline ?: "",
                p1.matchTag
            )
        }
    }
}
