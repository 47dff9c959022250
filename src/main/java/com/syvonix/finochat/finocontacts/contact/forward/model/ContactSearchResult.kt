/*
 * Contact search row that checks the local friend table for userId when built and stores the
 * result in isFriends.
 */
package com.syvonix.finochat.finocontacts.contact.forward.model

import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.repository.DbService
import java.util.ArrayList

class ContactSearchResult constructor(
        override val matchedString: String = "",
        val name: String,
        val tags: ArrayList<String>?,
        val userId: String,
        var multiSelection: Boolean = false
) : BaseSearchResult(SearchResultType.CONTACT, matchedString) {

    var isFriends: Boolean

    init {
        // Runs one database query for each instance built; unique() returns null when no friend
        // row has this ToFcid.
        val data = DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(userId)).unique()
        isFriends = data != null
    }
}
