package com.syvonix.finochat.finocontacts.contact.tags.search.result.model

import com.syvonix.finochat.model.tags.TagUser

/**
 * Told when a user is removed from the searched preview list.
 */
interface UsersPreviewSearcherCallback {
    fun onRemove(user: TagUser)
}
