package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

/**
 * The federated organisations this server can search.
 */
class FederationConfigs(val config: List<FederationConfig>)
