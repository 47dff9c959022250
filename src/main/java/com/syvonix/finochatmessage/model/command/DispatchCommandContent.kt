package com.syvonix.finochatmessage.model.command

import com.google.gson.JsonObject

/**
 * An entry a command returns: name and detail are shown, content is sent as the m.room.message
 * content when picked.
 */
data class DispatchCommandContent(
    val name: String?,
    val detail: String?,
    val content: JsonObject
)
