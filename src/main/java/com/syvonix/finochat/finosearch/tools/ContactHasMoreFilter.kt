/*
 * Keeps every contact result while the shared hasMore flag is false, reading the flag again at
 * each call.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ContactSearchResult

import kotlin.jvm.internal.Ref

class ContactHasMoreFilter(private val hasMore: Ref.BooleanRef) : (ContactSearchResult) -> Boolean {
    override fun invoke(p1: ContactSearchResult): Boolean {
        return !hasMore.element
    }

}
