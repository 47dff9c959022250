/*
 * Holds a link's preview fields. @JvmField makes five of them plain Java fields, while proto keeps
 * its getter.
 */
package com.syvonix.finochat.model.room

class UrlPreviewResp(
    @JvmField val title: String?,
    @JvmField val description: String?,
    @JvmField val url: String?,
    @JvmField val image: String?,
    @JvmField val domain: String?,
    val proto: String? = null
)
