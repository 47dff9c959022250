/*
 * Orders applet search results by the string that CharacterParser.getSpelling returns for each
 * lower-cased title, compared as plain strings.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.finosearch.model.AppletSearchResult
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import java.util.Comparator

/**
 * 按小程序名称的拼音排序
 */
internal object AppletComparator : Comparator<BaseSearchResult> {
    override fun compare(o1: BaseSearchResult?, o2: BaseSearchResult?): Int {
        // Both arguments are cast to AppletSearchResult, so the list being sorted must hold only
        // applet results.
        val cmp1 = CharacterParser.getInstance().getSpelling((o1 as AppletSearchResult).title.toLowerCase())
        val cmp2 = CharacterParser.getInstance().getSpelling((o2 as AppletSearchResult).title.toLowerCase())
        return cmp1.compareTo(cmp2)
    }
}
