/*
 * Holds a bot's fcid and name as two plain strings.
 */
package com.syvonix.finochatmessage.model.convo

data class Bot(
    val fcid: String,
    val name: String
)
