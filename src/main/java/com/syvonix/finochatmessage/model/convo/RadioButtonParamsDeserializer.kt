/*
 * Resolves RadioButtonParams to a concrete class from the "action" field before handing the JSON
 * to Gson. Only "reply" is recognised.
 */
package com.syvonix.finochatmessage.model.convo

import com.syvonix.finochatmessage.model.convo.widget.RadioButtonParams
import com.syvonix.finochatmessage.model.convo.widget.RadioButtonReplyParams
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 卡片Radio按钮 反序列化
 */
internal object RadioButtonParamsDeserializer : JsonDeserializer<RadioButtonParams> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): RadioButtonParams {
        var clazz: Class<out RadioButtonParams> = RadioButtonReplyParams::class.java
        // Every outcome ends at RadioButtonReplyParams: "reply" selects it, and a missing or
        // different action leaves the default in place.
        when (json.asJsonObject["action"]?.asString) {
            "reply" -> RadioButtonReplyParams::class.java
            else -> null
        }?.also { clazz = it }

        return context.deserialize(json, clazz)
    }
}
