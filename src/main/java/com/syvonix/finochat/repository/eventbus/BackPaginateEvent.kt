/*
 * Bus event carrying one success flag, which defaults to false.
 */
package com.syvonix.finochat.repository.eventbus

class BackPaginateEvent(val success: Boolean = false) : Event
