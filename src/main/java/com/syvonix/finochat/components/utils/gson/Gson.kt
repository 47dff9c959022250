package com.syvonix.finochat.components.utils.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

/**
 * The app's shared Gson. Maps of String to Any read whole numbers as longs rather than doubles.
 */
val gson: Gson = GsonBuilder()
    .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapDeserializerDoubleAsIntFix())
    .create()

@JvmName("sharedGson")
fun getGson(): Gson = gson

fun Any.toJson(): String = gson.toJson(this)

/**
 * The element's string value, or null when it is not a primitive (an object, an array or JSON null).
 */
fun JsonElement.asString(): String? = if (isJsonPrimitive) asJsonPrimitive.asString else null
