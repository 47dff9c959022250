/*
 * Wraps a tip message with the BotInputHint entries that go with it.
 */
package com.syvonix.finochatmessage.model.convo

data class BotInputRsp(
    val tipMsg: String,
    val messages: List<BotInputHint>
)
