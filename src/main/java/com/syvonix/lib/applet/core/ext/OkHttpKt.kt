package com.syvonix.lib.applet.core.ext

import com.syvonix.lib.applet.client.FinAppClient
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Adds a body-level logging interceptor when the SDK runs in debug mode.
 */
internal fun OkHttpClient.Builder.addNetworkInterceptor(): OkHttpClient.Builder = apply {
    val finAppConfig = FinAppClient.finAppConfig
    // BODY logs full request and response bodies, so it is enabled only in debug mode.
    if (finAppConfig?.isDebugMode == true) {
        addNetworkInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        })
    }
}
