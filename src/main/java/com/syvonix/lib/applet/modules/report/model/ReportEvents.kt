package com.syvonix.lib.applet.modules.report.model

import com.google.gson.Gson
import com.syvonix.lib.applet.db.entity.ReportEvent

private val gson = Gson()

/**
 * The stored form of an event: its name, its time and the whole event as JSON.
 */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent {
    return ReportEvent(null, eventName, timestamp, gson.toJson(this))
}

/**
 * Reads a stored event back as the class it was recorded as (the applet's own events as Event),
 * so fields such as AppletStartEvent.duration are reported too.
 */
@Suppress("UNCHECKED_CAST")
fun ReportEvent.toEvent(): Event<Any> {
    val clazz = when (eventName) {
        "applet_start" -> AppletStartEvent::class.java
        "applet_start_fail" -> AppletStartFailEvent::class.java
        "page_show" -> PageShowEvent::class.java
        "page_hide" -> PageHideEvent::class.java
        "sandbox_crash" -> SandboxCrashEvent::class.java
        "access_exception" -> AccessExceptionEvent::class.java
        else -> ApmMonitorEvent::class.java
    }
    return gson.fromJson(content, clazz) as Event<Any>
}
