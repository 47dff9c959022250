package com.syvonix.finochat.model.contact

/**
 * A staff member whose phone or hotline number is matched against incoming calls.
 */
class FscUser(val name: String?, val position: String?, val phone: String?, var hotline: String?)
