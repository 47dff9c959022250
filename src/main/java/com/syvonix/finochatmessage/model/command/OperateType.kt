package com.syvonix.finochatmessage.model.command

/**
 * How a command runs: Href is dispatched while typing, Message is sent as a plain message.
 */
enum class OperateType(val value: String) {
    Href("href"),
    Message("message")
}
