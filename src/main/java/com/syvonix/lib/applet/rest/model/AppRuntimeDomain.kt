package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * The domains an applet may reach: service domains for request, upload and download, and the
 * business domains its web views may open; the whitelist's domains hold for every kind.
 */
data class AppRuntimeDomain(
    @SerializedName("service") val service: Service?,
    @SerializedName("business") val business: Business?,
    @SerializedName("whitelist") val whitelist: Business? = null
) {
    data class Service(
        @SerializedName("request") val request: List<String>?,
        @SerializedName("upload") val upload: List<String>?,
        @SerializedName("download") val download: List<String>?
    )

    data class Business(@SerializedName("domains") val domains: List<String>?)
}
