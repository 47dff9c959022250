package com.syvonix.finochat.model.db

/**
 * The contact book as the server aggregates it; the JSON keys are the field names.
 * RCSContacts are the friends, ExternalContacts the users of other organizations (may be absent)
 * and CustomContacts the groups of the contacts page.
 */
class GroupBusiness {
    var RCSContacts: List<Friend> = emptyList()
    var ExternalContacts: List<ExternalUser>? = null
    var CustomContacts: List<GroupDynamic> = emptyList()
}
