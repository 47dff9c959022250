/*
 * The app section of each StatisticsReq, with versions and key_id.
 */
package com.syvonix.finochat.model.statistics

class AppInfo(val package_name: String, val app_version: String?, val sdk_version: String?, val key_id: String?)
