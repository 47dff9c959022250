package com.syvonix.finochat.model.contact.profile

/**
 * Bind state of a QQ id; 0 means bound.
 */
class QQBindState(val state: Int)
