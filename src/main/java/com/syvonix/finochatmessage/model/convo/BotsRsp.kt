/*
 * Wraps the list of Bot entries read from the bots field.
 */
package com.syvonix.finochatmessage.model.convo

data class BotsRsp(
    val bots: List<Bot>
)
