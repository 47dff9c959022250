/*
 * Response that describes public key encryption settings. Every field except crypto is nullable.
 */
package com.syvonix.finochat.model.account

data class RsaPublicKeyRsp(
    val crypto: Boolean,
    val encryptionScheme: String?,
    val pkcsType: String?,
    val b: Int?,
    val encoding: String?,
    val sourceEncoding: String?,
    val publicKey: String?
)
