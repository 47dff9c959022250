package com.syvonix.finochat.model.qrcode

/**
 * Adds senderId (of server domain) as a friend; the code is valid until expireTs.
 */
class UserAddingPayload(val senderId: String?, val domain: String?, val expireTs: Long?)
