/*
 * Filters channel results by a shared mutable flag rather than by their content.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.ChannelSearchResult
import kotlin.jvm.internal.Ref

/**
 * 过滤频道结果
 * in: ChannelSearchResult
 * out: Boolean
 */
internal class ChannelHasMoreFilter(
    private val hasMore: Ref.BooleanRef
) : (ChannelSearchResult) -> Boolean {
    override fun invoke(it: ChannelSearchResult): Boolean {
        // The flag is read on each call, so once the caller sets hasMore to true, every later
        // result is dropped.
        return !hasMore.element
    }
}
