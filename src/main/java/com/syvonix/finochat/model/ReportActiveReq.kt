/*
 * Report request holding the status, alia, push-enabled flag and user id.
 */
package com.syvonix.finochat.model

data class ReportActiveReq(
    val status: Int,
    val alia: String,
    val pushEnable: Boolean,
    val userId: String
)
