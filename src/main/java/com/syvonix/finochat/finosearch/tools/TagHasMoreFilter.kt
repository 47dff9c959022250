/*
 * Keeps each tag result only while the shared hasMore flag is false, checked again on every call.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.TagSearchResult

import kotlin.jvm.internal.Ref

class TagHasMoreFilter(private val hasMore: Ref.BooleanRef) : (TagSearchResult) -> Boolean {
    override fun invoke(p1: TagSearchResult): Boolean {
        return !hasMore.element
    }

}
