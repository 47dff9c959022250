/*
 * Receives multi-select add and remove events from list rows, plus sidebar header updates.
 */
package com.syvonix.finochat.finocontacts.contact.organization.listener

import java.util.ArrayList

interface ActionListener {
    fun onUserAdding()
    fun onUserRemoving()
    fun onSideBarUpdate(headerList: ArrayList<String>)
}
