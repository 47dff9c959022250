/*
 * Gson-mapped request pairing an app id with a user id, plus optional free-form JSON in
 * customData, which defaults to null.
 */
package com.syvonix.finoapplet.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class InstallAppReq(
    @SerializedName("appId") val appId: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("customData") val customData: JsonElement? = null
)
