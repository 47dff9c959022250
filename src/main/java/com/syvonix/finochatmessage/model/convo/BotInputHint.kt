/*
 * Pairs a hint's name and detail with its message as a raw JsonObject.
 */
package com.syvonix.finochatmessage.model.convo

import com.google.gson.JsonObject

data class BotInputHint(
    val name: String,
    val detail: String,
    val message: JsonObject
)
