/*
 * Carries an integer limit, which defaults to 0; the tags fragment posts distinct-user totals in
 * it.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.model

class AdvancedFilterLimitRefresh @JvmOverloads constructor(
    val limit: Int = 0
)
