package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * The latest base library of the applet runtime (runtime/latest-basic-pack): its version, where
 * to download it (absolute, or a path under the API URL) and its sequence.
 */
data class FrameworkInfo(
    @SerializedName("version") val version: String,
    @SerializedName("downUrl") val downUrl: String,
    @SerializedName("sequence") val sequence: Int
)
