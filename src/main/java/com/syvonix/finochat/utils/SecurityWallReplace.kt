/*
 * Replaces each case-insensitive occurrence of the fixed literal with the configured securityName;
 * null input becomes empty, and a blank name leaves text unchanged.
 */
package com.syvonix.finochat.utils

import com.syvonix.finochat.services.ServiceFactory

object SecurityWallReplace {
    fun replace(str: String?): String {
        val s = str ?: ""
        val securityName = ServiceFactory.getInstance().options.appConfig.setting.securityName
        if (securityName.isNullOrBlank()) {
            return s
        }
        return s.replace("保密",securityName, true)
    }
}
