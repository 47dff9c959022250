/*
 * Wraps an optional TagResult, which is null when no argument is passed.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.model

import com.syvonix.finochat.model.tags.TagResult

class ViewDataHolder @JvmOverloads constructor(
    val tagResult: TagResult? = null
)
