/*
 * Holds one type string, fixed when the object is built.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.model

class AdvancedModeNotifyJust(val type: String)
