/*
 * The same two-field uninstall body as UninstallAppReq, but with data-class equality.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

data class UninstallAppletReq(
    @SerializedName("appId") val appId: String,
    @SerializedName("userId") val userId: String
)
