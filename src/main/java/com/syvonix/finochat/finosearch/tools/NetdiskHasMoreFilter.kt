/*
 * Keeps each netdisk result only while the shared hasMore flag is false, read anew on every call.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.NetdiskSearchResult

import kotlin.jvm.internal.Ref

class NetdiskHasMoreFilter(private val hasMore: Ref.BooleanRef) : (NetdiskSearchResult) -> Boolean {
    override fun invoke(p1: NetdiskSearchResult): Boolean {
        return !hasMore.element
    }
}
