/*
 * Holds a phone number and verification code, which Gson writes under the phone and
 * verification_code keys.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class PhoneVerify(@SerializedName("phone") val mobile: String, @SerializedName("verification_code") val verification: String)
