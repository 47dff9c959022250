/*
 * Builds a Glide model whose URL is resolved from the current session and whose cache key drops
 * auth query parameters. The constructor passes its arguments through getUrl before the superclass
 * sees them, so resolution uses whichever session is current when the instance is made.
 */
package com.syvonix.finochat.repository.image.loader.implement

import com.bumptech.glide.load.model.GlideUrl
import com.syvonix.finochat.components.text.removeQueryParams
import com.syvonix.finochat.services.ServiceFactory

/**
 * The defaults ask for a 400x300 thumbnail; thumbnail=false asks for the full file instead.
 */
class GlideUriCache @JvmOverloads constructor(url: String?, thumbnail: Boolean = true, type: String? = null, width: Int = 400, height: Int = 300) :
    GlideUrl(getUrl(url, thumbnail, type, width, height)) {

    // Auth tokens in the query change between sessions, so they are left out of the cache key
    override fun getCacheKey(): String {
        val url = toStringUrl()
        return url.removeQueryParams(listOf("jwt", "access_token"))
    }

    companion object {
        // Resolves mxc:// and bare netdisk ids against the current homeserver; file:// and http(s) urls pass through
        fun getUrl(url: String?, thumbnail: Boolean = true, type: String? = null, width: Int = 400, height: Int = 300): String? {
            val homeserverConfig = ServiceFactory.getInstance().sessionManager.currentSession?.homeServerConfig
            // With no url or no current homeserver config, the literal NullContentUrl is returned
            // rather than null.
            return if (url != null && homeserverConfig != null) {
                val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                val contentManager = session.contentManager
                if (url.startsWith("mxc://")) {
                    if (thumbnail) {
                        contentManager.getDownloadableThumbnailUrl(url, width, height, "scale")
                    } else {
                        // In this branch thumbnail is always false, so false is passed for both
                        // flags.
                        contentManager.getDownloadableUrl(url, false, thumbnail)
                    }
                } else if (!url.startsWith("file://") && !url.startsWith("http")) {
                    // For example, id abc with type x gives homeserver + apiPrefix +
                    // netdisk/thumbnail/abc?type=x; the type is only appended for thumbnails.
                    homeserverConfig.homeserverUri.toString() + ServiceFactory.getInstance().options.apiPrefix + "netdisk/" + if (thumbnail) "thumbnail/$url" + if (type.isNullOrEmpty()) "" else "?type=$type" else "download/" + url
                } else {
                    url
                }
            } else {
                "NullContentUrl"
            }
        }
    }
}
