package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.http.addLoggingInterceptor
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The HTTP client of the applets' own requests (request, uploadFile, downloadFile).
 */
object HttpUtils {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addLoggingInterceptor()
            .build()
    }

    @JvmStatic
    fun enqueue(request: Request, callback: Callback) {
        client.newCall(request).enqueue(callback)
    }

    /**
     * The fields of a JSON object as strings; null gives an empty map.
     */
    @JvmStatic
    fun jsonToMap(json: JSONObject?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        json?.keys()?.forEach { key -> map[key] = json.optString(key) }
        return map
    }

    @JvmStatic
    fun toHeaderMap(json: JSONObject?): Map<String, String> = jsonToMap(json)
}
