/*
 * Builds one shared Gson with the four type-choosing deserializers and turns a message's JSON tree
 * into a ConvoMessage through it.
 */
package com.syvonix.finochatmessage.model.convo

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.service.IConvoFactory
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.ButtonParams
import com.syvonix.finochatmessage.model.convo.widget.RadioButtonParams
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

/**
 * 卡片工厂
 */
class ConvoLayoutFactory : IConvoFactory() {
    companion object {
        /**
         * Each adapter is registered for its exact base type. Fields inside ConvoMessage declared
         * as BaseWidget, ButtonParams, RadioButtonParams or ConvoLayout are therefore routed to
         * the matching deserializer.
         */
        private val sGson: Gson = GsonBuilder()
            .registerTypeAdapter(BaseWidget::class.java, BaseWidgetDeserializer)
            .registerTypeAdapter(ButtonParams::class.java, ButtonParamsDeserializer)
            .registerTypeAdapter(RadioButtonParams::class.java, RadioButtonParamsDeserializer)
            .registerTypeAdapter(ConvoLayout::class.java, ConvoLayoutDeserializer)
            .create()

        /**
         * Lives on the companion, so callers need no factory instance.
         */
        fun toConvMessage(json: JsonElement): ConvoMessage {
            return sGson.fromJson(json, ConvoMessage::class.java)
        }
    }
}
