package com.syvonix.finochat.model

/**
 * Asks the WeChat service for a sense id standing for the query string.
 */
class SenseIdReq(val query: String)
