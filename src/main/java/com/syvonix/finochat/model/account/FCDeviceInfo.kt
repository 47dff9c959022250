package com.syvonix.finochat.model.account

/**
 * Describes this device; its JSON is the device display name the server keeps for the login.
 */
class FCDeviceInfo(val platform: String?, val deviceName: String?, val system: String?, val loginTime: Long)
