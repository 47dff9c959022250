package com.syvonix.finochat.model.contact.profile

/**
 * Asks for the profile (or organisation name) of a user of another server; url is the profile
 * address there, when known.
 */
class ProfileFederationReq(val userId: String) {
    var url: String? = null
}
