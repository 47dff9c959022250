package com.syvonix.finochat.utils

import java.net.URLDecoder

object UrlParse {

    /**
     * The query parameters of the url, decoded: "a?x=1&y=%E4%BD%A0" gives {x=1, y=你}. A name
     * without "=" gets "", and a repeated name keeps its last value.
     */
    @JvmStatic
    fun getUrlParams(url: String): Map<String, String> {
        val params = LinkedHashMap<String, String>()
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) {
            return params
        }
        for (pair in query.split('&')) {
            if (pair.isEmpty()) {
                continue
            }
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            params[URLDecoder.decode(name, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return params
    }
}
