package com.syvonix.finochat.utils

/**
 * Where a voice message's conversion to text stands.
 */
enum class ConvertStatus {
    NONE,
    CONVERTING,
    SUCCESS,
    FAILURE
}
