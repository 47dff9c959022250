package com.syvonix.lib.applet.modules.http

import com.syvonix.lib.applet.client.FinAppClient
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Logs the runtime's requests and answers when the runtime runs in debug mode.
 */
fun OkHttpClient.Builder.addLoggingInterceptor(): OkHttpClient.Builder = apply {
    if (FinAppClient.finAppConfig?.isDebugMode == true) {
        addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
    }
}
