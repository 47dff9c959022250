/*
 * Response carrying an app configuration with its type and version number.
 */
package com.syvonix.finochat.model

import com.syvonix.finochat.sdk.AppConfig

data class AppConfigRsp(
    val appConfigType: String,
    val version: Int,
    val info: AppConfig
)
