package com.syvonix.finochat.model.sensitive

/**
 * Answer of the sensitive-words-by-type call: the words of the type.
 */
class SensitiveByType(val words: List<String>?)
