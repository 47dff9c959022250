package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

/**
 * A user found on a federated server.
 */
data class FederationSearchUser(val id: String, val name: String?, val mobile: String?)
