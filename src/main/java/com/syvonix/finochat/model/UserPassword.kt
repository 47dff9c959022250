package com.syvonix.finochat.model

/**
 * A user's cloud-secret password, sent as its MD5.
 */
class UserPassword(val userId: String, val password: String)
