/*
 * Builds the Retrofit ApiService for the applet server. Its OkHttp client has an interceptor that
 * adds the mop-sdk-key header to each request, and it uses Gson for JSON and RxJava2 call
 * adapters.
 */
package com.syvonix.lib.applet.net.api

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.http.addLoggingInterceptor
import com.syvonix.lib.applet.net.config.ApiConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit client of the applet server; every request carries the runtime's SDK key (mop-sdk-key).
 */
object ApiClient {

    @JvmStatic
    fun getApiService(): ApiService {
        // A new client and service are built on every call, so the key and the base URL are read
        // from FinAppClient's config each time. A missing config or key sends an empty header
        // value.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("mop-sdk-key", FinAppClient.finAppConfig?.appKey.orEmpty())
                    .build())
            }
            .addLoggingInterceptor()
            .build()
        return Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
