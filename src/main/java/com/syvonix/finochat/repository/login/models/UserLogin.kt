/*
 * Holds the login request fields. Gson maps each field to the JSON key in its SerializedName, and
 * for accountType and displayName that key differs from the property name.
 */
package com.syvonix.finochat.repository.login.models

import com.google.gson.annotations.SerializedName

/**
 * organization, mid, version, displayName and taskId default to null, so callers may leave them
 * out.
 */
class UserLogin(
        @SerializedName("loginType") val loginType: String,
        @SerializedName("userId") val userId: String,
        @SerializedName("password") val password: String,
        @SerializedName("mobile") val mobile: String?,
        @SerializedName("verification") val verification: String?,
        @SerializedName("token") val token: String,
        @SerializedName("appType") var appType: String?,
        @SerializedName("account_type") var accountType: String?,
        @SerializedName("organization") val organization: String? = null,
        @SerializedName("mid") val mid: String? = null,
        @SerializedName("version") var version: String? = null,
        @SerializedName("display_name") var displayName: String? = null,
        @SerializedName("taskId") var taskId: String? = null
) {
}
