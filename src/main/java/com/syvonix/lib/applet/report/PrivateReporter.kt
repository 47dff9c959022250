/*
 * Decides when stored report events should be uploaded and sends them as one batch with app and
 * device details. checkReport loads events newer than the persisted lastReportTime from
 * eventRecorder and applies a count and time threshold. It then turns the rows back into typed
 * events for reportEvents, which wraps them in a PrivateReportRecord for sendReport. The request
 * runs on an io scheduler and its result is handled on the main thread, where success moves
 * lastReportTime forward and can clear storage.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.core.extensions.getScreenHeight
import com.syvonix.lib.applet.core.extensions.getScreenWidth
import com.syvonix.lib.applet.runtimeinfo.AppInfoCollector
import com.syvonix.lib.applet.core.runtimeinfo.eventRecorder
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.net.ErrorLogger
import com.syvonix.lib.applet.net.api.ApiClient
import com.syvonix.lib.applet.net.config.ApiConfig
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.Preference
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PrivateReporter(private val context: Context) {

    companion object {
    }

    /**
     * Kept through the Preference delegate under key lastReportTime with a default of 0, which
     * loadEventsSince and checkReport both treat as never reported.
     */
    private var lastReportTime by Preference(context, "lastReportTime", 0L)

    private fun buildAppInfo(): AppInfo {
        // A missing package name, app name or version becomes an empty string in AppInfo, not
        // null.
        val packageName = AppUtils.getPackageName(context) ?: ""
        val appName = AppUtils.getAppName(context) ?: ""
        val appVersionName = AppUtils.getAppVersionName(context) ?: ""
        return AppInfo(packageName, appName, appVersionName, FinAppClient.finAppConfig?.appKey ?: "", "2.8.66")
    }

    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            AppInfoCollector(context).getDeviceId(),
            "Android",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL,
            "${context.getScreenHeight()}*${context.getScreenWidth()}"
        )
    }

    fun checkReport() {
        val events = eventRecorder.loadEventsSince(lastReportTime)
        FinAppTrace.d("PrivateReporter", "checkReport events : $events")
        // A null list (no DAO session) and an empty list both end here without a request.
        if (events.isNullOrEmpty()) {
            return
        }

        // Below 500 pending events, report at most once every six hours
        if (events.size < 500) {
            FinAppTrace.d("PrivateReporter", "checkReport lastReportTime : $lastReportTime")
            // 6 * 3600 * 1000 is 21,600,000 ms. A lastReportTime of 0 skips the wait, so the first
            // stored event is sent at once. Two hours after an upload, 10 pending events return
            // here, while 500 pending events pass through and are sent.
            if (lastReportTime > 0 && System.currentTimeMillis() - lastReportTime < 6 * 3600 * 1000) {
                return
            }
        }

        val modelEvents = events.map { reportEvent ->
            reportEvent.toEvent()
        }
        reportEvents(modelEvents)
    }

    private fun reportEvents(events: List<Event<Any>>) {
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        // recordTime marks when the batch was built and is kept separate from sentUpTo in
        // sendReport.
        val recordTime = System.currentTimeMillis()
        val apmExtendInfo = FinAppClient.finAppConfig?.apmExtendInfo ?: mapOf()
        val record = PrivateReportRecord(appInfo, deviceInfo, events, recordTime, apmExtendInfo)
        sendReport(record)
    }

    @SuppressLint("CheckResult")
    private fun sendReport(record: PrivateReportRecord) {
        FinAppTrace.d("PrivateReporter", "report : $record")
        val call = ApiClient.getApiService().reportPrivateData(PrivateReportReq(record))
        val url = "${ApiConfig.getBaseUrl()}runtime/data-report/apm/private"
        // Taken before the request starts, so events stamped after this moment, such as rows saved
        // while the request is in flight, stay newer than the new lastReportTime.
        val sentUpTo = System.currentTimeMillis()
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                FinAppTrace.d("PrivateReporter", "report success")
                // Only success moves lastReportTime forward and clears storage, and storage is
                // kept while newer events wait. On failure both stay as they are, so the same
                // events are sent again on a later check.
                lastReportTime = sentUpTo
                // With sentUpTo 5000 and a row stamped 5200 saved in the meantime, every row is
                // kept, including the ones already sent, and a later loadEventsSince(5000) filters
                // those out.
                if (eventRecorder.loadEventsSince(sentUpTo).isNullOrEmpty()) {
                    eventRecorder.clearEvents()
                }
            }, Consumer<Throwable> { throwable ->
                ErrorLogger.log(url, throwable)
                FinAppTrace.e("PrivateReporter", "report error : ${throwable.localizedMessage}")
            })
    }
}
