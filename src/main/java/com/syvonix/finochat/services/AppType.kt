package com.syvonix.finochat.services

/**
 * The kind of app the SDK runs in; value is what FinoChatOption.appType holds.
 */
enum class AppType(val value: String) {
    RETAIL("retail"),
    STAFF("staff")
}
