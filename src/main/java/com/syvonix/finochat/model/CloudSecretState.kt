/*
 * Holds a cloud secret's open state, kept as a string.
 */
package com.syvonix.finochat.model

data class CloudSecretState(
    val open: String
)
