package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

/**
 * Registers (or, without a username, changes the password of) an account by SMS code.
 */
class FinRegister(
    @SerializedName("username") val username: String?,
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String,
    @SerializedName("verification_code") val verificationCode: String
)
