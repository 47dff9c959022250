/*
 * Gson-mapped holder for an ownership count, which may be absent from the JSON.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

data class Statistics(
    @SerializedName("ownerships")
    val ownerships: Int?
)
