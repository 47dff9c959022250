/*
 * Bundles a JWT, id, code, task id and a nested ValidDevice for a real-name authentication call.
 */
package com.syvonix.finochat.model.account

import com.google.gson.annotations.SerializedName

class RealnameAuthenticationInfo(
    @SerializedName("jwt") val jwt: String,
    @SerializedName("id") val id: String,
    @SerializedName("code") val code: String,
    @SerializedName("taskId") val taskId: String,
    @SerializedName("device") val device: ValidDevice
)
