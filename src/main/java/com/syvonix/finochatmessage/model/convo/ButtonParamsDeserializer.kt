/*
 * Chooses the concrete ButtonParams subclass from a button's "action" field and lets Gson bind the
 * JSON into it. ConvoLayoutFactory registers it for ButtonParams, so it runs for every field
 * declared with that type.
 */
package com.syvonix.finochatmessage.model.convo

import com.syvonix.finochatmessage.model.convo.widget.ButtonParams
import com.syvonix.finochatmessage.model.convo.widget.CommandParams
import com.syvonix.finochatmessage.model.convo.widget.ReplyParams
import com.syvonix.finochatmessage.model.convo.widget.RequestParams
import com.syvonix.finochatmessage.model.convo.widget.TextParams
import com.syvonix.finochatmessage.model.convo.widget.UrlParams
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 卡片Button参数 反序列化
 */
internal object ButtonParamsDeserializer : JsonDeserializer<ButtonParams> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ButtonParams {
        var clazz: Class<out ButtonParams> = ReplyParams::class.java

        // The ?. call tolerates a missing "action" key. A missing key or an unrecognised value
        // maps to null, so also is skipped and clazz keeps its ReplyParams default. For example,
        // {"action":"openurl"} binds as UrlParams, while {"action":"share"} binds as ReplyParams.
        when (json.asJsonObject["action"]?.asString) {
            "command" -> CommandParams::class.java
            "openurl" -> UrlParams::class.java
            "request" -> RequestParams::class.java
            "reply" -> ReplyParams::class.java
            "sendtext" -> TextParams::class.java
            else -> null
        }?.also { clazz = it }

        return context.deserialize(json, clazz)
    }
}
