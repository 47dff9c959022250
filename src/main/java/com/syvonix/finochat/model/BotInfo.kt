package com.syvonix.finochat.model

/**
 * A bot's introduction (description) and its longer detail text.
 */
class BotInfo(val description: String?, val detail: String?)
