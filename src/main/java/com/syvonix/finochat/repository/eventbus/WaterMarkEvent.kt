package com.syvonix.finochat.repository.eventbus

/**
 * Posted when the room watermark switch changes; visible is the new state.
 */
class WaterMarkEvent(val visible: Boolean) : Event
