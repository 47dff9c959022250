/*
 * Maps a card's "type" field to one of six ConvoLayout classes and delegates binding of the same
 * JSON to Gson. ConvoLayoutFactory registers it for ConvoLayout.
 */
package com.syvonix.finochatmessage.model.convo

import com.syvonix.finochatmessage.model.convo.assist.AssistLayout
import com.syvonix.finochatmessage.model.convo.composite.ConvCompositeLayout
import com.syvonix.finochatmessage.model.convo.grid.ConvGridLayout
import com.syvonix.finochatmessage.model.convo.linear.ConvLinearLayout
import com.syvonix.finochatmessage.model.convo.models.ConvSimpleLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.table.ConvTableLayout
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * 卡片类型 反序列化
 */
internal object ConvoLayoutDeserializer : JsonDeserializer<ConvoLayout> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ConvoLayout {
        // ConvLinearLayout is the fallback for any type string not listed below.
        var clazz: Class<out ConvoLayout> = ConvLinearLayout::class.java

        // Unlike the button deserializers, "type" is read without ?., so a card lacking the field
        // throws instead of falling back. For example, "grid" binds as ConvGridLayout, while
        // "carousel" binds as ConvLinearLayout.
        when (json.asJsonObject["type"].asString) {
            "linear" -> ConvLinearLayout::class.java
            "grid" -> ConvGridLayout::class.java
            "assist" -> AssistLayout::class.java
            "table" -> ConvTableLayout::class.java
            "composite" -> ConvCompositeLayout::class.java
            "simple" -> ConvSimpleLayout::class.java
            else -> null
        }?.also { clazz = it }

        return context.deserialize(json, clazz)
    }
}
