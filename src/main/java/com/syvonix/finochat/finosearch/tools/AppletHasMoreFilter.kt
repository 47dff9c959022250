/*
 * Filters applet results by a shared mutable flag rather than by their content.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.model.AppletSearchResult
import kotlin.jvm.internal.Ref

/**
 * 过滤小程序结果
 * in: AppletSearchResult
 * out: Boolean
 */
internal class AppletHasMoreFilter(
    private val hasMore: Ref.BooleanRef
) : (AppletSearchResult) -> Boolean {
    override fun invoke(it: AppletSearchResult): Boolean {
        // The flag is read on each call, so once the caller sets hasMore to true, every later
        // result is dropped.
        return !hasMore.element
    }
}
