package com.syvonix.finochat.finocontacts.contact.rest

/**
 * The same service as getFederationSearchApi(), for callers that read it as a property.
 */
val federationSearchApi: FederationSearchApi
    get() = getFederationSearchApi()
