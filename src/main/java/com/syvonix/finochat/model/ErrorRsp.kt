/*
 * Error response with an error code, message and service name, the same fields as CommonRsp.
 */
package com.syvonix.finochat.model

data class ErrorRsp(
    val errcode: String,
    val error: String,
    val service: String
)
