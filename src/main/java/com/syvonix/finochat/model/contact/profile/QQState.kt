package com.syvonix.finochat.model.contact.profile

/**
 * The user's bound QQ id, also kept as JSON in the "pref_qq_state" preference.
 */
class QQState(val qq: String)
