/*
 * A mini-program search hit, tagged with a type the caller picks.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.services.ServiceFactory

class AppletSearchResult(type: String,
                         val matchedString: String?,
                         val avatar: String,
                         val title: String,
                         val description: String,
                         val tag: String,
                         val id: String) : BaseSearchResult(type) {

    val avatarUrl: String
        get() = if (avatar.startsWith("http")) {
            avatar
        } else {
            "${ServiceFactory.getInstance().options.appletApiURL}$avatar"
        }

}
