/*
 * Request body naming the app and user whose ownership is removed.
 */
package com.syvonix.finoapplet.model

import com.google.gson.annotations.SerializedName

class UninstallAppReq(
    @SerializedName("appId") val appId: String,
    @SerializedName("userId") val userId: String
)
