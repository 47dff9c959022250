/*
 * Message with an optional type and fcid, plus content kept as raw JSON.
 */
package com.syvonix.finochatmessage.model

import com.google.gson.JsonElement

data class ConsultMsg(val type: String?, val fcid: String?, val content: JsonElement)
