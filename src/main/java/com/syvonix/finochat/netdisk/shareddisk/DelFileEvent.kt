package com.syvonix.finochat.netdisk.shareddisk

/**
 * Holds a single id string; as a data class, two instances compare equal exactly when their ids
 * match.
 */
data class DelFileEvent(val id: String)
