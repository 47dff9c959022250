package com.syvonix.finochatmessage.model.command

/**
 * Runs a command with its arguments by parameter name (POST appCenter/command/dispatch).
 */
data class DispatchCommandReq(
    val command: String,
    val params: Map<String, String?>
)
