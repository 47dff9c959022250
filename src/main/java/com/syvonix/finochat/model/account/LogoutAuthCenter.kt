package com.syvonix.finochat.model.account

/**
 * Body of the auth-center logout call; no caller fills it yet.
 */
class LogoutAuthCenter
