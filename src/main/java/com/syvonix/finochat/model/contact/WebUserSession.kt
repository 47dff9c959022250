package com.syvonix.finochat.model.contact

/**
 * The session handed to web pages through the JS bridge.
 */
class WebUserSession(
    val userId: String?,
    val accessToken: String?,
    val authorization: String?,
    val displayName: String,
    val appType: String?,
    val key_id: String?
)
