@file:JvmName("JsBridgeKt")

package com.syvonix.finchat

import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.google.gson.reflect.TypeToken

import com.github.lzyzsd.jsbridge.CallBackFunction

/**
 * Always sends both keys, so error is "" when no message is given.
 */
fun CallBackFunction.error(code: Int, error: String = "") {
    val json = mapOf(
        "code" to code,
        "error" to error
    ).toJson()
    onCallBack(json)
}

/**
 * Code 0 marks success; the data key is left out when data is null.
 */
fun CallBackFunction.success(data: Any? = null) {
    val map = mutableMapOf<String, Any?>("code" to 0)
    if (data != null) {
        map["data"] = data
    }
    onCallBack(map.toJson())
}

/**
 * Reads a flat JSON object into a map of string values; null for data that is not one.
 */
internal fun json2Map(json: String): Map<String, String>? {
    return try {
        gson.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
    } catch (e: Exception) {
        null
    }
}
