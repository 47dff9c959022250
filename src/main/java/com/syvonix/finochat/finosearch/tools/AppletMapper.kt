package com.syvonix.finochat.finosearch.tools

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finochat.finosearch.model.AppletSearchResult

/**
 * 映射小程序数据
 * in: Applet
 * out: AppletSearchResult
 */
internal class AppletMapper(
    private val typeForApplet: String,
    private val key: String?
) : (Applet) -> AppletSearchResult {
    override fun invoke(it: Applet): AppletSearchResult {
        // A null search key becomes an empty string, so every result carries a key.
        return AppletSearchResult(
            type = typeForApplet,
            avatar = it.logo,
            matchedString = key ?: "",
            title = it.name,
            description = it.desc ?: "",
            tag = it.appType,
            id = it.appId
        )
    }
}
