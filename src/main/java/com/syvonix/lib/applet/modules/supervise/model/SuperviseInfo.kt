package com.syvonix.lib.applet.modules.supervise.model

import com.google.gson.annotations.SerializedName

/**
 * What the applet runtime tells a supervising host about itself, the device and the app; fields
 * the runtime doesn't collect are empty.
 */
data class SuperviseInfo(
    @SerializedName("sdkVersion") val sdkVersion: String,
    @SerializedName("userId") val userId: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("deviceModel") val deviceModel: String,
    @SerializedName("imei") val imei: String,
    @SerializedName("imsi") val imsi: String,
    @SerializedName("ip") val ip: String,
    @SerializedName("location") val location: String,
    @SerializedName("systemVersion") val systemVersion: String,
    @SerializedName("mac") val mac: String,
    @SerializedName("phoneNumber") val phoneNumber: String,
    @SerializedName("carrier") val carrier: String,
    @SerializedName("appName") val appName: String,
    @SerializedName("appVersion") val appVersion: String
)
