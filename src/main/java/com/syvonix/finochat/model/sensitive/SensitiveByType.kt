package com.syvonix.finochat.model.sensitive

/**
 * Answer of the sensitive-words-by-type call; no caller reads it yet.
 */
class SensitiveByType
