package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

const val EVENT_TYPE_COMMON = "common"

/**
 * An applet was started; duration is how long the start took, and the payload holds when it
 * began.
 */
class AppletStartEvent(
    @SerializedName("duration") val duration: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: AppletStartEventPayload
) : Event<AppletStartEventPayload>(EVENT_TYPE_COMMON, "applet_start", payload.timestamp, appletId,
    appletVersion, evtCode, grayReleaseHit, payload)

data class AppletStartEventPayload(
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("desc") val desc: String,
    @SerializedName("grayVersionInfo") val grayVersionInfo: Any?
)

class AppletStartFailEvent(
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: AppletStartFailEventPayload
) : Event<AppletStartFailEventPayload>(EVENT_TYPE_COMMON, "applet_start_fail", timestamp, appletId,
    appletVersion, evtCode, grayReleaseHit, payload)

data class AppletStartFailEventPayload(@SerializedName("desc") val desc: String)

class PageShowEvent(
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: PageShowEventPayload
) : Event<PageShowEventPayload>(EVENT_TYPE_COMMON, "page_show", timestamp, appletId, appletVersion,
    evtCode, grayReleaseHit, payload)

data class PageShowEventPayload(
    @SerializedName("pageId") val pageId: String,
    @SerializedName("pagePath") val pagePath: String
)

class PageHideEvent(
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: PageHideEventPayload
) : Event<PageHideEventPayload>(EVENT_TYPE_COMMON, "page_hide", timestamp, appletId, appletVersion,
    evtCode, grayReleaseHit, payload)

data class PageHideEventPayload(
    @SerializedName("pageId") val pageId: String,
    @SerializedName("pagePath") val pagePath: String
)

class SandboxCrashEvent(
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: SandboxCrashEventPayload
) : Event<SandboxCrashEventPayload>(EVENT_TYPE_COMMON, "sandbox_crash", timestamp, appletId,
    appletVersion, evtCode, grayReleaseHit, payload)

data class SandboxCrashEventPayload(@SerializedName("desc") val desc: String)

/**
 * A request to a URL outside the applet's allowed domains.
 */
class AccessExceptionEvent(
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>(EVENT_TYPE_COMMON, "access_exception", timestamp, appletId,
    appletVersion, evtCode, grayReleaseHit, payload)

data class AccessExceptionEventPayload(
    @SerializedName("url") val url: String,
    @SerializedName("desc") val desc: String
)

/**
 * An event the applet itself reports, with its own type, name and JSON payload.
 */
class ApmMonitorEvent(
    eventType: String,
    eventName: String,
    timestamp: Long,
    appletId: String,
    appletVersion: String,
    evtCode: Int,
    grayReleaseHit: Boolean,
    payload: JsonObject
) : Event<JsonObject>(eventType, eventName, timestamp, appletId, appletVersion, evtCode,
    grayReleaseHit, payload)
