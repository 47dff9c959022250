/*
 * Request body pairing a phone number with its SMS verification code and an optional country code.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class FinPhoneVerify(
    @SerializedName("phone") val phone: String,
    @SerializedName("verification_code") val code: String,
    @SerializedName("country_code") val countryCode: String?
)
