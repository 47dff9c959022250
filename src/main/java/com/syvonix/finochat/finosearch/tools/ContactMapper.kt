/*
 * Turns each contact record from a search response into a ContactSearchResult. The match text
 * comes from getMatchedString on the name when that yields a non-empty string, and falls back to
 * the raw key otherwise.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.finosearch.model.ContactSearchResult
import com.syvonix.finochat.finosearch.rest.model.SearchContactInfo

/**
 * 映射通讯录数据
 * in: SearchContactInfo
 * out: ContactSearchResult
 */
internal class ContactMapper(
    private val key: String?
) : (SearchContactInfo) -> ContactSearchResult {
    override fun invoke(it: SearchContactInfo): ContactSearchResult {
        val str = getMatchedString(it.name, key)
        // A null result and an empty result both take the fallback branch.
        return if (str?.isNotEmpty() == true) {
            ContactSearchResult(
                matchedStr = str,
                title = it.name,
                tags = it.tags,
                userId = it.fcid,
                practiceNum = it.practiceNum ?: "",
                phone = it.phone ?: "",
                email = it.email ?: "",
                hotline = it.hotline ?: ""
            )
        } else {
            // The fallback keeps the search key itself, or an empty string when the key is null.
            // All other fields are filled the same way in both branches, with null contact details
            // turned into empty strings.
            ContactSearchResult(
                matchedStr = key ?: "",
                title = it.name,
                tags = it.tags,
                userId = it.fcid,
                practiceNum = it.practiceNum ?: "",
                phone = it.phone ?: "",
                email = it.email ?: "",
                hotline = it.hotline ?: ""
            )
        }
    }
}
