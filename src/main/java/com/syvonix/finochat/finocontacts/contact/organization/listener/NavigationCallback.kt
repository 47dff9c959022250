/*
 * Tells a listener when a navigation index moves from one position to another.
 */
package com.syvonix.finochat.finocontacts.contact.organization.listener

interface NavigationCallback {
    fun onIndexChanged(fromIndex: Int, toIndex: Int)
}
