package com.syvonix.finochat.model.account

/**
 * Whether the staff account has a password set.
 */
class PasswordExistRep(val exist: Boolean)
