package com.syvonix.finochat.model.sensitive

/**
 * Answer of the sensitive-words-by-group call; no caller reads it yet.
 */
class SensitiveWords
