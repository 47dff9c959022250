package com.syvonix.finochat.model.contact

/**
 * The room the server created or joined for a friend invitation.
 */
class RoomId(val roomId: String)
