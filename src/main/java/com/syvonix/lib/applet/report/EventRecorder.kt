/*
 * Builds typed report events from applet start, page, crash, access and APM data, turns each into
 * a ReportEvent row and stores it through the DAO from DaoHolder's session. Every record method
 * ends in saveEvent, which inserts the row and then asks the lazily built PrivateReporter whether
 * an upload is due. PrivateReporter calls back into loadEventsSince and clearEvents to choose the
 * rows to send and to empty storage after a successful upload. When DaoHolder has no session,
 * inserts, loads and deletes are skipped, and loadEventsSince returns null.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.core.runtimeinfo.gSon
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.db.entity.ReportEventDao
import com.syvonix.lib.applet.modules.grayversion.manager.GrayVersionManager
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEvent
import com.syvonix.lib.applet.modules.report.model.SandboxCrashEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.syvonix.lib.applet.storage.dao.DaoHolder
import com.google.gson.JsonObject

class EventRecorder {

    companion object {
    }

    /**
     * Built on the first save, not at construction, and the !! throws if FinAppClient.application
     * is still null at that moment.
     */
    private val eventReporter: PrivateReporter by lazy {
        PrivateReporter(FinAppClient.application!!)
    }

    fun recordAppletStart(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        timestamp: Long,
        desc: String,
        duration: Long
    ) {
        // Unlike the other record methods, this one puts the timestamp into the payload with the
        // current gray version info, and the leading constructor slot takes the duration.
        val payload = AppletStartEventPayload(timestamp, desc, GrayVersionManager.getGrayVersionInfo())
        val evt = AppletStartEvent(
            duration,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordPageHide(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        // Page show and page hide events use the same payload shape of pageId and pagePath; only
        // the event class differs.
        val payload = PageHideEventPayload(pageId, pagePath)
        val evt = PageHideEvent(
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordSandboxCrash(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        desc: String,
        timestamp: Long
    ) {
        val payload = SandboxCrashEventPayload(desc)
        val evt = SandboxCrashEvent(
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordPageShow(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        pageId: String,
        pagePath: String,
        timestamp: Long
    ) {
        val payload = PageShowEventPayload(pageId, pagePath)
        val evt = PageShowEvent(
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordAppletStartFail(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        desc: String,
        timestamp: Long
    ) {
        val payload = AppletStartFailEventPayload(desc)
        val evt = AppletStartFailEvent(
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        val payload = AccessExceptionEventPayload(url, desc)
        val evt = AccessExceptionEvent(
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payload
        )
        recordEvent(evt)
    }

    fun recordApmMonitor(
        appletId: String,
        appletVersion: String,
        evtCode: Int,
        grayReleaseHit: Boolean,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String
    ) {
        // The payload arrives as a JSON string and is parsed into a JsonObject here, so malformed
        // JSON makes Gson throw before anything is stored.
        val payloadObject = gSon.fromJson(payload, JsonObject::class.java)
        val evt = ApmMonitorEvent(
            eventType,
            eventName,
            timestamp,
            appletId,
            appletVersion,
            evtCode,
            grayReleaseHit,
            payloadObject
        )
        recordEvent(evt)
    }

    /**
     * Every public record method passes through here, and toReportEvent turns the typed event into
     * a storable row whatever its Payload type.
     */
    private fun <Payload> recordEvent(event: com.syvonix.lib.applet.modules.report.model.Event<Payload>) {
        saveEvent(event.toReportEvent())
    }

    private fun saveEvent(reportEvent: ReportEvent) {
        FinAppTrace.d("EventRecorder", "recordReportEvent : $reportEvent")
        // With no DAO session the insert is skipped without error, but checkReport still runs.
        reportEventDao()?.insertOrReplaceInTx(reportEvent)
        // Runs on the calling thread after each insert, so any record call can start an upload.
        eventReporter.checkReport()
    }

    fun loadEventsSince(lastReportTime: Long): List<ReportEvent>? {
        val events = reportEventDao()?.loadAll()
        // A lastReportTime of 0 or less means nothing has been sent yet, so every stored row is
        // returned. Otherwise only strictly newer rows are kept: with lastReportTime 1000, rows
        // stamped 900, 1000 and 1500 yield just the 1500 one.
        return if (lastReportTime > 0) {
            events?.filter {
                it.timestamp > lastReportTime
            }
        } else {
            events
        }
    }

    fun clearEvents() {
        // Deletes every stored row, including rows not yet reported; in PrivateReporter it runs
        // only after a check that no newer rows exist.
        reportEventDao()?.deleteAll()
    }

    private fun reportEventDao(): ReportEventDao? {
        // The DAO is looked up on every call and not cached, so a session that becomes available
        // later is picked up.
        return DaoHolder.getDaoSession()?.reportEventDao
    }

}
