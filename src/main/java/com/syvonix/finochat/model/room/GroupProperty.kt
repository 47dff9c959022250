package com.syvonix.finochat.model.room

/**
 * The group settings kept in a room's topic: the power levels needed to invite and to talk
 * (0 everyone, 100 owner only) and the watermark, forward-forbidding and @all switches.
 */
class GroupProperty(
    val version: Int,
    val invite: Int,
    val events_default: Int,
    val watermark: Boolean,
    val forbidForward: Boolean,
    val canAtAll: Boolean
)
