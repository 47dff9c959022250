/*
 * Holds one message search hit, located by its roomId and eventId, with a count and an optional
 * highlights list.
 */
package com.syvonix.finochat.finosearch.rest.model

import com.google.gson.annotations.SerializedName

class SearchMessageInfo(
    @SerializedName(value = "message") val message: String,
    @SerializedName(value = "roomId") val roomId: String,
    @SerializedName(value = "eventId") val eventId: String,
    @SerializedName(value = "count") val count: Int,
    @SerializedName(value = "highlights") val highlights: ArrayList<String>?
)
