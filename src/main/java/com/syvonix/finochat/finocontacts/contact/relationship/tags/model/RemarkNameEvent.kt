/*
 * Event carrying a user's remark name, which may be null.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.model

class RemarkNameEvent(val userId: String, val name: String?)
