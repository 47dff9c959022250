package com.syvonix.finochatmessage.model.command

/**
 * What a dispatched command returns: Input offers its contents as messages to send.
 */
enum class ReturnType(val value: String) {
    Input("input"),
    Keyboard("keyboard")
}
