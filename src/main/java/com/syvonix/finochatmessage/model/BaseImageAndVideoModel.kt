/*
 * Open base class giving subclasses a required id and type string.
 */
package com.syvonix.finochatmessage.model

open class BaseImageAndVideoModel(
    val id: String,
    val type: String,
)
