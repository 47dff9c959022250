package com.syvonix.finochat.model.room

class UrlPreviewResp(
    val title: String?,
    val description: String?,
    val url: String?,
    val image: String?,
    val domain: String?,
    val proto: String? = null
)
