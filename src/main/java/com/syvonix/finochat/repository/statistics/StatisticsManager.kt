/*
 * Records usage statistics into a local database table and uploads them in batches to a reporting
 * endpoint. Counter-style data (launches, API calls, messages sent) is kept as one "count" row per
 * event name and per zeroTimeDate value, updated in place, while each message event is stored as
 * its own row. Every database write and every automatic report check runs on one single-thread
 * executor, so the read-modify-write of counter rows happens one at a time. After each write,
 * checkReport decides whether to upload. A successful upload deletes all stored rows and records
 * the time in preferences.
 */
package com.syvonix.finochat.repository.statistics

import android.annotation.SuppressLint
import android.os.Build
import com.syvonix.finochat.components.content.PrefDelegate
import com.syvonix.finochat.components.content.androidId
import com.syvonix.finochat.components.content.getAppVersion
import com.syvonix.finochat.components.text.zeroTimeDate
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.db.StatisticsEvent
import com.syvonix.finochat.model.db.StatisticsEventDao
import com.syvonix.finochat.model.statistics.AppInfo
import com.syvonix.finochat.model.statistics.DeviceInfo
import com.syvonix.finochat.model.statistics.Event
import com.syvonix.finochat.model.statistics.NetworkInfo
import com.syvonix.finochat.model.statistics.Stat
import com.syvonix.finochat.model.statistics.StatisticsReq
import com.syvonix.finochat.model.statistics.UserInfo
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.rest.ApmApi
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ISdkVersion
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.NetWorkUtils
import com.alibaba.android.arouter.launcher.ARouter
import java.util.UUID
import java.util.concurrent.Executors

@SuppressLint("StaticFieldLeak")
object StatisticsManager {

    const val TAG = "StatisticsManager"

    /**
     * Row count above which a report is triggered regardless of the interval: 1001 stored rows
     * trigger it, 1000 do not.
     */
    private const val RECORD_COUNT_LIMIT = 1000

    // User id captured when a report is requested, used when no session is active
    private var userId: String? = null

    /**
     * One worker thread keeps the query-then-replace steps in onEventIncrease from interleaving,
     * which would otherwise lose increments.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Looked up from DbService on every access rather than cached.
     */
    internal val statisticsDao: StatisticsEventDao
        get() = DbService.daoSession.statisticsEventDao

    /**
     * Time of the last failed upload; checkReport suppresses automatic uploads for one hour after
     * it.
     */
    internal var lastReportFail = 0L

    /**
     * Set for the whole upload and cleared in both callbacks, so a second upload is not started
     * while one is pending.
     */
    internal var isReporting = false

    /**
     * Stored in preferences so the upload interval survives restarts; with the default 0 the first
     * checkReport finds the interval elapsed and uploads.
     */
    private var lastReport by PrefDelegate(
        ServiceFactory.getInstance().sessionManager.applicationContext,
        "lastReport",
        0L
    )

    /**
     * Written by onAppLaunch and read by onAppLaunchComplete, so the two must be called in that
     * order.
     */
    private var launchTime = 0L

    fun onApiInvoke(path: String) {
        onEventCounted("api_count", "all")
    }

    fun onAppLaunch() {
        launchTime = System.currentTimeMillis()
    }

    /**
     * Launch duration is measured in seconds as a double and folded into today's launch_count row.
     */
    fun onAppLaunchComplete() {
        val time = (System.currentTimeMillis() - launchTime) / 1000.0
        onEventIncrease("launch_count") {
            var count = (it.params["launch_count"] as Number?)?.toInt() ?: 0
            var mean = (it.params["launch_time_mean"] as Number?)?.toDouble() ?: 0.0
            var max = (it.params["launch_time_max"] as Number?)?.toDouble() ?: 0.0
            var min = (it.params["launch_time_min"] as Number?)?.toDouble() ?: 0.0

            // Running average without storing samples: with count 2, mean 1.5 and a 3.0 s launch,
            // the new mean is (1.5*2+3.0)/3 = 2.0.
            mean = if (count > 0) {
                (mean * count + time) / (count + 1)
            } else {
                time
            }

            max = maxOf(max, time)
            // A stored minimum of 0.0 means no launch has been recorded yet, so the first duration
            // becomes the minimum.
            min = if (min == 0.0) {
                time
            } else {
                minOf(min, time)
            }

            // Pre-increment stores the new count, so the first launch stores 1.
            it.params["launch_count"] = ++count
            it.params["launch_time_mean"] = mean
            it.params["launch_time_max"] = max
            it.params["launch_time_min"] = min
        }
    }

    fun onMessageReceive(
        isMsgReceive: Boolean,
        roomId: String,
        messageId: String,
        msgType: String,
        sender: String,
        serverTs: Long,
        delay: Long,
        batch: String
    ) {
        // Both kinds share one method; the flag selects the event type and whether the batch token
        // is stored under next_batch or m_start.
        val eventType = if (isMsgReceive) "msg_receive" else "h_msg_receive"
        onEvent(
            eventType,
            eventType,
            "room_id" to roomId,
            "message_id" to messageId,
            "message_type" to msgType,
            "sender" to sender,
            "server_ts" to serverTs,
            "delay" to delay,
            (if (isMsgReceive) "next_batch" else "m_start") to batch
        )

    }

    fun onMessageSend(
        roomId: String,
        messageId: String,
        msgType: String,
        sender: String,
        delay: Long,
        res: Int
    ) {
        onEvent(
            "msg_send",
            "msg_send",
            "room_id" to roomId,
            "message_id" to messageId,
            "message_type" to msgType,
            "sender" to sender,
            "delay" to delay,
            "res" to res
        )
    }

    fun onSendMsg() {
        onEventCounted("msg_count", "msg_send")
    }

    /**
     * Adds one to a single key of a counter row, treating a missing key as 0: a stored msg_send of
     * 4 becomes 5.
     */
    fun onEventCounted(eventName: String, key: String) {
        onEventIncrease(eventName) {
            it.params[key] = ((it.params[key] as Number?)?.toInt() ?: 0) + 1
        }
    }

    /**
     * Does nothing when reporting is disabled; otherwise loads the counter row for this name and
     * the current zeroTimeDate value, lets block change its params, and saves it.
     */
    fun onEventIncrease(eventName: String, block: (StatisticsEvent) -> Unit) {
        if (isReportEnable()) {
            executor.execute {
                // The id is built from "count", the name and this value, so insertOrReplace
                // overwrites the same row and a lookup finds at most one match.
                val time = zeroTimeDate(System.currentTimeMillis())
                val event = statisticsDao.queryBuilder()
                    .where(
                        StatisticsEventDao.Properties.Event_type.eq("count"),
                        StatisticsEventDao.Properties.Event_name.eq(eventName),
                        StatisticsEventDao.Properties.Timestamp.eq(time)
                    )
                    .unique() ?: StatisticsEvent(
                    "count${eventName}$time",
                    "count",
                    eventName,
                    time,
                    null,
                    mutableMapOf()
                )
                block(event)
                statisticsDao.insertOrReplace(event)
                checkReport()
            }
        }
    }

    /**
     * Each call stores a new row with a random UUID id and the given pairs as params, so nothing
     * is merged.
     */
    fun onEvent(
        eventType: String,
        eventName: String,
        vararg params: Pair<String, Any>
    ) {
        // Logged before the enable check, so it appears even when nothing is stored.
        Log.e("event", "eventType: $eventType, name: $eventName")
        if (isReportEnable()) {
            executor.execute {
                val event = StatisticsEvent(
                    generateEventId(),
                    eventType,
                    eventName,
                    System.currentTimeMillis(),
                    null,
                    params.toMap()
                )
                statisticsDao.insert(event)
                checkReport()
            }
        }
    }

    /**
     * Read from the app configuration on every call, so changing the setting takes effect for
     * later events.
     */
    private fun isReportEnable(): Boolean {
        return ServiceFactory.getInstance().options.appConfig.setting.apm
    }

    /**
     * Called on the executor after each write; uploads only when all three gates pass and then the
     * time or size condition holds.
     */
    internal fun checkReport() {
        // 60 * 60 * 1000 ms is one hour of back-off after a failed upload.
        if (System.currentTimeMillis() - lastReportFail > 60 * 60 * 1000
            && !isReporting
            && isReportEnable()
        ) {
            val appConfig = ServiceFactory.getInstance().options.appConfig
            // apmUploadInterval is multiplied by 1000, so it is taken as seconds: with 300 the
            // upload happens once more than 300,000 ms have passed since the last success.
            if (System.currentTimeMillis() - lastReport > appConfig.setting.apmUploadInterval * 1000 || recordCount() > RECORD_COUNT_LIMIT) {
                doReport()
            }
        }
    }

    /**
     * Manual upload: skips the back-off, interval and size checks and only avoids overlapping an
     * upload in progress.
     */
    fun report() {
        if (!isReportEnable()) {
            return
        }
        // Captured on the caller's thread so buildUserInfo still has an id if the session is gone
        // when the request is built.
        userId = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId
        executor.execute {
            if (!isReporting) {
                doReport()
            }
        }
    }

    private fun recordCount(): Long {
        return statisticsDao.count()
    }

    /**
     * Sends both counter stats and individual events in one request.
     */
    internal fun doReport() {
        isReporting = true
        val req = buildReq(true, true)
        // The upload runs on the executor, so rows stored meanwhile wait behind it and are not
        // cleared with the rows that were sent.
        RetrofitUtil.retrofit()
            .create(ApmApi::class.java)
            .report(req)
            .subscribe(
                {
                    // Clears the whole table, then stores the success time that checkReport
                    // measures the interval from.
                    statisticsDao.deleteAll()
                    lastReport = System.currentTimeMillis()
                    isReporting = false
                },
                {
                    Log.e(TAG, "report", it)
                    isReporting = false
                    // Starts the one-hour pause in checkReport; stored rows stay for the next
                    // attempt.
                    lastReportFail = System.currentTimeMillis()
                }
            )
    }

    internal fun generateEventId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Both flags are passed as true by doReport, so each request carries stats and events.
     */
    private fun buildReq(getStats: Boolean, getEvents: Boolean): StatisticsReq {
        return StatisticsReq(
            buildAppInfo(),
            buildDeviceInfo(),
            buildNetworkInfo(),
            buildUserInfo(),
            if (getStats) {
                buildStats()
            } else {
                emptyList()
            },
            if (getEvents) {
                buildEvents()
            } else {
                emptyList()
            }
        )
    }

    /**
     * Counter rows become stats; buildEvents takes every other type, so the two lists split the
     * table.
     */
    private fun buildStats(): List<Stat> {
        return statisticsDao.queryBuilder()
            .where(
                StatisticsEventDao.Properties.Event_type.eq("count")
            )
            .list().map { event ->
                event.toStat()
            }
    }

    private fun buildEvents(): List<Event> {
        return statisticsDao.queryBuilder()
            .where(
                StatisticsEventDao.Properties.Event_type.notEq("count")
            )
            .list().map { event ->
                event.toEvent()
            }
    }

    /**
     * key_id is null when the license service reports no feature.
     */
    private fun buildAppInfo(): AppInfo {
        return AppInfo(
            ServiceFactory.getInstance().sessionManager.applicationContext.packageName,
            ServiceFactory.getInstance().sessionManager.applicationContext.getAppVersion(),
            ARouter.getInstance().navigation(ISdkVersion::class.java).sdkVersion(),
            FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature()?.key_id
        )
    }

    private fun buildDeviceInfo(): DeviceInfo {
        // Screen size is sent as height*width in pixels, for example 2400*1080.
        return DeviceInfo(
            ServiceFactory.getInstance().sessionManager.applicationContext.androidId(),
            null,
            null,
            "Android",
            Build.VERSION.RELEASE,
            "${ServiceFactory.getInstance().sessionManager.applicationContext.resources.displayMetrics.heightPixels}*${ServiceFactory.getInstance().sessionManager.applicationContext.resources.displayMetrics.widthPixels}",
            Build.BRAND,
            Build.MODEL
        )
    }

    /**
     * Only the connection type is filled; the other three fields are sent empty.
     */
    private fun buildNetworkInfo(): NetworkInfo {
        return NetworkInfo(
            NetWorkUtils.getAPNType(ServiceFactory.getInstance().sessionManager.applicationContext),
            "",
            "",
            ""
        )
    }

    /**
     * Prefers the live session's user, then the id captured by report, then an empty string.
     */
    private fun buildUserInfo(): UserInfo {
        return UserInfo(
            ServiceFactory.getInstance().sessionManager.currentSession?.myUserId ?: userId ?: ""
        )
    }
}
