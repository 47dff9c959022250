/*
 * Key-value event used by the keyed post and observe methods of both buses.
 */
package com.syvonix.finochat.repository.eventbus

open class KeyEvent<T>(val key: String, val value: T) : Event
