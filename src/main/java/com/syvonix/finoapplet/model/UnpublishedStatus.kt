/*
 * Gson-mapped record of who last changed an unpublished state, why, and when, each field nullable.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

data class UnpublishedStatus(
    @SerializedName("lastUpdated")
    val lastUpdated: Long?,
    @SerializedName("modifiedBy")
    val modifiedBy: String?,
    @SerializedName("reason")
    val reason: String?
)
