/*
 * Gson-mapped status record with a value, a reason, the last editor and an update time, each null
 * when missing from the JSON.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

data class Status(
    @SerializedName("lastUpdated")
    val lastUpdated: Long?,
    @SerializedName("modifiedBy")
    val modifiedBy: String?,
    @SerializedName("reason")
    val reason: String?,
    @SerializedName("value")
    val value: String?
)
