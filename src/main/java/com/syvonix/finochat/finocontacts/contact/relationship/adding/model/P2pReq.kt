package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

/**
 * A request the server forwards to the federated server domain: method and path of the call there.
 */
class P2pReq(val method: String, val path: String, val domain: String)
