package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

import com.syvonix.finochat.components.text.CharacterParser

/**
 * A federated organisation with the upper-case spelling of its name, by which the list is sorted
 * and grouped (its first character heads each group).
 */
class FederationConfigWrapper(val config: FederationConfig) {
    val firstLetter: String = CharacterParser.getInstance().getSpelling(config.name?.toLowerCase() ?: "").toUpperCase()
}
