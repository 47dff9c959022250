/*
 * Event carrying a room's description and whether to show it.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.model

class RemarkDescriptionEvent(val roomId: String, val showDescription: Boolean, val description: String?)
