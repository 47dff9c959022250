package com.syvonix.finochat.model.account

/**
 * Body of the forced add-member call; no caller fills it yet.
 */
class AddMemberForcedRequest
