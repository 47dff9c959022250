/*
 * Gson body that names a device by id, client type, system and version, all non-null strings.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class ValidDevice(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("clientType") val clientType: String,
    @SerializedName("system") val system: String,
    @SerializedName("version") val version: String
)
