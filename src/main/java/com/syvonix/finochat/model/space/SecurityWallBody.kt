package com.syvonix.finochat.model.space

/**
 * A file's security wall (null when it has none) and its owner.
 */
data class SecurityWallBody(val securityWall: SecurityWall?, val owner: String?)
