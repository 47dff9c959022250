/*
 * Request body, mapped to JSON keys by Gson, that pairs old retail, room and order ids with a new
 * retail id, plus staff, question and notify values.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so keys absent from the JSON stay null.
 */
data class TransposingOrderRetailRequest(
    @SerializedName("pattern")
    val pattern: String?,
    @SerializedName("oldRetailId")
    val oldRetailId: String?,
    @SerializedName("oldRoomId")
    val oldRoomId: String?,
    @SerializedName("oldOrderId")
    val oldOrderId: String?,
    @SerializedName("newRetailId")
    val newRetailId: String?,
    @SerializedName("staffId")
    val staffId: String?,
    @SerializedName("question")
    val question: String?,
    @SerializedName("notify")
    val notify: Int?
)
