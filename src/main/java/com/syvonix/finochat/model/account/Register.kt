/*
 * Registration request body. Gson writes each field under its snake_case key, such as user_id,
 * display_name and verification_code.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class Register(
        @SerializedName("phone")val phone: String,
        @SerializedName("user_id")val userId: String,
        @SerializedName("display_name")val displayName: String,
        @SerializedName("verification_code")val verificationCode: String,
        @SerializedName("password")val password: String)
