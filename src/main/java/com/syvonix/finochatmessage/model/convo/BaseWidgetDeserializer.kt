/*
 * Chooses the concrete widget class from a JSON object's "type" field and lets Gson bind the same
 * JSON into it.
 */
package com.syvonix.finochatmessage.model.convo

import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.ConvButton
import com.syvonix.finochatmessage.model.convo.widget.ConvRadioButton
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 卡片Widget 反序列化
 */
internal object BaseWidgetDeserializer : JsonDeserializer<BaseWidget> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BaseWidget {
        var clazz: Class<out BaseWidget> = Widget::class.java
        // Only "button" and "radioButton" get their own classes; the listed display types and
        // unknown ones become Widget. A missing "type" key throws instead of falling back.
        when (json.asJsonObject["type"].asString) {
            "footer", "header", "hypertext", "item", "kvlist", "line" -> Widget::class.java
            "button" -> ConvButton::class.java
            "radioButton" -> ConvRadioButton::class.java
            else -> clazz
        }.also { clazz = it }

        // Binding into the concrete class stops Gson from calling this adapter again for the same
        // object.
        return context.deserialize(json, clazz)
    }
}
