/*
 * Keeps each knowledge result only while the shared hasMore flag is false; the item itself is
 * ignored.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.KnowledgeResult

import kotlin.jvm.internal.Ref

class KnowledgeHasMoreFilter(private val hasMore: Ref.BooleanRef) : (KnowledgeResult) -> Boolean {
    override fun invoke(p1: KnowledgeResult): Boolean {
        return !hasMore.element
    }
}
