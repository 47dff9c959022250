package com.syvonix.finochat.model.statistics

/**
 * imei and mac are not collected (sent as null); resolution is "height*width" in pixels.
 */
class DeviceInfo(
    val device_id: String?,
    val imei: String?,
    val mac: String?,
    val os: String,
    val os_version: String?,
    val resolution: String,
    val brand: String?,
    val model: String?
)
