package com.syvonix.finochat.repository.eventbus

/**
 * Posted when a room's watermark switch is turned on (visible) or off.
 */
class WaterMarkEvent(val visible: Boolean) : Event
