/*
 * Bus event carrying one fromNetwork flag, which defaults to false.
 */
package com.syvonix.finochat.repository.eventbus

class ContactsUIEvent(val fromNetwork: Boolean = false) : Event
