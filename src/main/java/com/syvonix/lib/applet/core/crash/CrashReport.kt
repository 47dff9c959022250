package com.syvonix.lib.applet.core.crash

import com.syvonix.lib.applet.runtimeinfo.AppletServices

/**
 * A crash of an applet, kept as a sandbox-crash event for the runtime's report.
 */
fun AppletServices.reportCrash(
    appId: String,
    version: String,
    sequence: Int,
    isGray: Boolean,
    stackTrace: String,
    timestampUtc: Long
) {
    AppletServices.eventRecorder.recordSandboxCrash(appId, version, sequence, isGray, stackTrace, timestampUtc)
}
