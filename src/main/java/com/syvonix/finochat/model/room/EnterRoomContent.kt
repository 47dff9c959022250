package com.syvonix.finochat.model.room

/**
 * Content of the enter and leave room events.
 */
class EnterRoomContent(val user_id: String, val room_id: String, val version: VersionInfo)
