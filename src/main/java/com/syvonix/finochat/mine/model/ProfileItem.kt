package com.syvonix.finochat.mine.model

/**
 * A row of the profile list: the label (name), the value shown, and for departments the
 * department id (param) and organisation type.
 */
class ProfileItem(val name: String, val value: String, val param: String?) {
    var type: String? = null
}
