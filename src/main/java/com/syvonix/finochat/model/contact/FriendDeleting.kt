/*
 * Request body carrying the id of the friend to delete.
 */
package com.syvonix.finochat.model.contact

class FriendDeleting(val friendId: String)
