package com.syvonix.finochat.model.space

/**
 * Used and total size of the user's net disk, in bytes.
 */
data class Capacity(val used: Long, val total: Long)
