package com.syvonix.finochat.model.space

/**
 * Turns the operation monitor of a file on or off.
 */
data class EnableTraceReq(val traceable: Boolean)
