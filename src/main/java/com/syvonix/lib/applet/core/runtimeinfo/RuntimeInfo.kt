package com.syvonix.lib.applet.core.runtimeinfo

import com.google.gson.Gson
import com.syvonix.lib.applet.report.EventRecorder
import com.syvonix.lib.applet.runtimeinfo.AppletServices

/** The runtime's Gson. */
val gSon: Gson get() = AppletServices.gSon

/** The runtime's event recorder. */
val eventRecorder: EventRecorder get() = AppletServices.eventRecorder
