/*
 * Password reset body. Its private fields are read by Gson and written as verification_code and
 * new_password.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class ResetPassword(@SerializedName("verification_code")private val verificationCode: String, @SerializedName("new_password")private val newPassword: String)
