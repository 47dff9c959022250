package com.syvonix.finochat.model.room

/**
 * The device and app a user enters a room from; platform 3 is Android.
 */
class VersionInfo(
    val platform: Int,
    val os_version: String?,
    val device_model: String?,
    val app_name: String,
    val app_version: String?
)
