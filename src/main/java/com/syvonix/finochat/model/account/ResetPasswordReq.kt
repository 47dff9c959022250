/*
 * Password reset request with the app type, organization, mobile number, verification code and new
 * password.
 */
package com.syvonix.finochat.model.account

data class ResetPasswordReq(
    val appType: String,
    val organization: String,
    val mobile: String,
    val verification: String,
    val password: String
)
