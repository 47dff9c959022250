package com.syvonix.lib.applet.net.config

import com.syvonix.lib.applet.client.FinAppClient

/**
 * The applet server's API root: the runtime's apiUrl and apiPrefix, ending in "/".
 */
object ApiConfig {

    @JvmStatic
    fun getBaseUrl(): String {
        val config = FinAppClient.finAppConfig
        val apiUrl = config?.apiUrl.orEmpty().trimEnd('/')
        val prefix = config?.apiPrefix.orEmpty().trim('/')
        return if (prefix.isEmpty()) "$apiUrl/" else "$apiUrl/$prefix/"
    }
}
