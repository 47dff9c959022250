/*
 * Holds one list of strings, read from the level_param field.
 */
package com.syvonix.finochatmessage.model.convo

data class BodyParams(
    val level_param: List<String>
)
