package com.syvonix.lib.applet.modules.report.model

import com.google.gson.annotations.SerializedName

/**
 * The host app of the private APM report.
 */
data class AppInfo(
    @SerializedName("packageName") val packageName: String,
    @SerializedName("appName") val appName: String,
    @SerializedName("appVersion") val appVersion: String,
    @SerializedName("sdkKey") val sdkKey: String,
    @SerializedName("sdkVersion") val sdkVersion: String
)

/**
 * The device of the private APM report; resolution is "height*width".
 */
data class DeviceInfo(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("os") val os: String,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("model") val model: String,
    @SerializedName("resolution") val resolution: String
)

/**
 * One batch of the private APM report, with the host's extra APM fields.
 */
data class PrivateReportRecord(
    @SerializedName("appInfo") val appInfo: AppInfo,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo,
    @SerializedName("events") val events: List<Event<Any>>,
    @SerializedName("recordTime") val recordTime: Long,
    @SerializedName("apmExtendInfo") val apmExtendInfo: Map<String, Any>
)

/**
 * The common APM record (runtime/data-report/apm/common), sent when it changes; the snake_case
 * names are the JSON keys.
 */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo
)

data class CommonAppInfo(
    val app_identifier: String,
    val framework_version: String,
    val sdk_version: String
)

data class CommonDeviceInfo(
    val device_id: String,
    val model: String,
    val os: String,
    val os_version: String
)

/**
 * domain is the scheme and host the report goes to.
 */
data class EnvInfo(val domain: String)
