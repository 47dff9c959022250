package com.syvonix.lib.applet.modules.report.model

import com.google.gson.annotations.SerializedName

/**
 * An APM event of an applet, as PrivateReporter sends it (runtime/data-report/apm/private): what
 * happened (eventType, eventName), when, in which applet and version, and its own payload.
 */
open class Event<Payload>(
    @SerializedName("eventType") val eventType: String,
    @SerializedName("eventName") val eventName: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("appletId") val appletId: String,
    @SerializedName("appletVersion") val appletVersion: String,
    @SerializedName("evtCode") val evtCode: Int,
    @SerializedName("grayReleaseHit") val grayReleaseHit: Boolean,
    @SerializedName("payload") val payload: Payload
)
