package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

/**
 * Adds or removes a favourite applet; sign is the upper-case MD5 of the sorted fields and the app
 * secret (see colletReq).
 */
data class CollectReq(
    @SerializedName("userId") val userId: String,
    @SerializedName("appId") val appId: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("sign") val sign: String
)
