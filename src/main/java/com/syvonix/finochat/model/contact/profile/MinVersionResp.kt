package com.syvonix.finochat.model.contact.profile

/**
 * Answer of the minimum-version call; no caller reads it yet.
 */
class MinVersionResp
