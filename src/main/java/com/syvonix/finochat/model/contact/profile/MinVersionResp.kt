package com.syvonix.finochat.model.contact.profile

/**
 * The oldest app version the server still accepts on a platform.
 */
class MinVersionResp(val version: String?)
