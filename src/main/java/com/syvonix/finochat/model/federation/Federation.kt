package com.syvonix.finochat.model.federation

/**
 * A federated server: its domain and the organisation name shown for its users.
 */
class Federation(val domain: String, var name: String)
