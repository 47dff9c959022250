package com.syvonix.finochat.model.space

/**
 * Whether a net-disk file is shown in its owner's public space.
 */
data class PublicFile(val public: Boolean)
