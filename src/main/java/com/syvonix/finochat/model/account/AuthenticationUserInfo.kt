package com.syvonix.finochat.model.account

/**
 * Asks the server to verify a room member's identity (type 1: the user's own organisation and
 * name; type 2: a member verified by an admin); autoPass lets it pass without review.
 */
class AuthenticationUserInfo(
    val userId: String,
    val orgName: String? = null,
    val userName: String? = null,
    val type: Int = 2,
    val autoPass: Boolean = false
)
