/*
 * Request body of fcid and roomId, with explicit Gson names matching the property names.
 */
package com.syvonix.finochatmessage.model

import com.google.gson.annotations.SerializedName

data class ChannelQRCodeRequest(
    @SerializedName("fcid")
    val fcid: String,
    @SerializedName("roomId")
    val roomId: String
)
