/*
 * Decorator wrapping one GroupDynamic, with a mutable divider flag that defaults to true.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.decorater

import com.syvonix.finochat.model.db.GroupDynamic

class OrganizationDecorator(val organization: GroupDynamic, var divider: Boolean = true) : BaseDecorator()
