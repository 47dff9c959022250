package com.syvonix.finochat.model.contact.profile

/**
 * Answer of the QQ-id lookup; no caller reads it yet.
 */
class QQResp
