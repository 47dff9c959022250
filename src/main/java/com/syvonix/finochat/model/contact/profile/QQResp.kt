package com.syvonix.finochat.model.contact.profile

/**
 * The QQ id bound to a user.
 */
class QQResp(val qq: String?)
