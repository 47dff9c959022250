package com.syvonix.finochat.model.space

/**
 * Whether the operations on a file are recorded.
 */
data class EnableTraceRes(val traceable: Boolean)
