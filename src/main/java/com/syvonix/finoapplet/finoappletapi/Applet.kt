package com.syvonix.finoapplet.finoappletapi

import com.google.gson.annotations.SerializedName

/**
 * An applet of the applet store (mop-open-api), or one the applet runtime has opened; logo may be
 * a path under appletApiURL (see logoUrl).
 */
data class Applet(
    @SerializedName("appId") val appId: String,
    @SerializedName("name") val name: String,
    @SerializedName("logo") val logo: String,
    @SerializedName("appType") val appType: String,
    @SerializedName("desc") val desc: String?,
    @SerializedName("version") val version: String?,
    @SerializedName("sequence") val sequence: Int,
    @SerializedName("createTime") val createTime: Long
)
