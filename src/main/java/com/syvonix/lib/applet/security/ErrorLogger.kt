package com.syvonix.lib.applet.security

import java.security.MessageDigest

/**
 * Signs a request the way the applet server checks it: the "key=value" parts joined by "&" in the
 * order given (the secret last), MD5, upper-case hex.
 */
object ErrorLogger {

    @JvmStatic
    fun generateSign(vararg parts: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(parts.joinToString("&").toByteArray())
        return digest.joinToString("") { String.format("%02X", it) }
    }
}
