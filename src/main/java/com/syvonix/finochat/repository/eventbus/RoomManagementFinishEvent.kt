package com.syvonix.finochat.repository.eventbus

/**
 * Posted to close the room management screens.
 */
class RoomManagementFinishEvent : Event
