package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import java.util.UUID

/**
 * The body of the common APM report; the caller signs timestamp (seconds) and uuid with the SDK
 * secret into sign.
 */
data class CommonReportReq(
    @SerializedName("data") val data: CommonReportRecord,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis() / 1000,
    @SerializedName("uuid") val uuid: String = UUID.randomUUID().toString(),
    @SerializedName("sign") var sign: String? = null
)
