/*
 * Gson reply that pairs a numeric error code with error text and a service name.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

data class VerificationRsp(
    @SerializedName("errorCode")
    val errorCode: Int,
    @SerializedName("error")
    val error: String,
    @SerializedName("service")
    val service: String
)
