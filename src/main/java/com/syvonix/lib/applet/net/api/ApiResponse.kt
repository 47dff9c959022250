package com.syvonix.lib.applet.net.api

import com.google.gson.annotations.SerializedName

/**
 * The applet server's answer: errcode ("OK" on success), error, and the data.
 */
data class ApiResponse<T>(
    @SerializedName("errcode") val errcode: String?,
    @SerializedName("error") val error: String?,
    @SerializedName("data") val data: T?
)
