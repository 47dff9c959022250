/*
 * Builds absolute network-disk URLs by prefixing paths with RetrofitUtil.apiHost(). The interface
 * declares no endpoints, only these companion helpers.
 */
package com.syvonix.finochat.finosearch.rest

import com.syvonix.finochat.components.text.toRequestParams
import com.syvonix.finochat.rest.RetrofitUtil

interface NetDiskApi {

    companion object {

        /**
         * The %s receives the disk ID. Width and height are fixed at 200.
         */
        private const val thumbnailUrl = "netdisk/thumbnail/%s?width=200&height=200"
        private const val downloadUrl = "netdisk/download/"

        fun thumbnailUrl(netdiskID: String) = RetrofitUtil.apiHost() + String.format(thumbnailUrl, netdiskID)
        /**
         * The ID is appended right after the download path. Password and jwt become request params
         * only when non-null and non-blank, so null, "" or "  " are all left out of the map.
         */
        fun downloadUrl(netdiskID: String, password: String? = null, jwt: String? = null) =
            RetrofitUtil.apiHost() + downloadUrl + netdiskID + mutableMapOf<String, String?>().apply {
                if (password != null && password.isNotBlank()) {
                    put("password", password)
                }
                if (jwt != null && jwt.isNotBlank()) {
                    put("jwt", jwt)
                }
            }.toRequestParams()

    }

}
