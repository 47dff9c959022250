/*
 * Reply parsed by Gson with an order id, a room id and the old room id, each null when its key is
 * missing.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

data class TransposingOrderRetailResponse(
    @SerializedName("orderId")
    val orderId: String?,
    @SerializedName("roomId")
    val roomId: String?,
    @SerializedName("oldRoomId")
    val oldRoomId: String?
)
