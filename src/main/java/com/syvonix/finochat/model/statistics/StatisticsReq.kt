package com.syvonix.finochat.model.statistics

/**
 * One statistics report: who sends it from where, the daily counters (stats) and the single
 * events recorded since the last report.
 */
class StatisticsReq(
    val app: AppInfo,
    val device: DeviceInfo,
    val network: NetworkInfo,
    val user: UserInfo,
    val stats: List<Stat>,
    val events: List<Event>
)
