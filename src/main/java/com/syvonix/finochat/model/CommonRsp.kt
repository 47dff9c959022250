/*
 * Common response with an error code, an error message and a service name.
 */
package com.syvonix.finochat.model

data class CommonRsp(
    val errcode: String,
    val error: String,
    val service: String
)
