package com.syvonix.finochat.model.contact.profile

/**
 * The room bridging a user to a QQ contact.
 */
class QQRoom(val room_id: String?)
