package com.syvonix.finochat.model.space

/**
 * The tags of a net-disk file.
 */
data class TagBody(val tags: List<String>?)
