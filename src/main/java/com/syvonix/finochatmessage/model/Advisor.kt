/*
 * Holds three advisor string fields, any of which may be null.
 */
package com.syvonix.finochatmessage.model

data class Advisor(
    val custCode: String?,
    val zyCode: String?,
    val branchName: String?
)
