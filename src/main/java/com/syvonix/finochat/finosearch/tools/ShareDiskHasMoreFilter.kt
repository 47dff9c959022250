/*
 * Keeps each shared-disk result only while the shared hasMore flag is false; the item itself is
 * never inspected.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ShareDiskSearchResult

import kotlin.jvm.internal.Ref

class ShareDiskHasMoreFilter(private val hasMore: Ref.BooleanRef) : (ShareDiskSearchResult) -> Boolean {

    override fun invoke(p1: ShareDiskSearchResult): Boolean {
        return !hasMore.element
    }
}
