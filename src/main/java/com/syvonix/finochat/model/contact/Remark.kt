package com.syvonix.finochat.model.contact

/**
 * A contact's remark: the name shown instead of the display name, and a description.
 */
class Remark(val remarkName: String?, val desc: String?)
