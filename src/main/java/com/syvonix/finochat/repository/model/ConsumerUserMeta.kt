/*
 * Immutable data holder grouping four string fields: app type, terminal, platform, domain.
 */
package com.syvonix.finochat.repository.model

data class ConsumerUserMeta(
        val appType: String,
        val terminal: String,
        val platform: String,
        val domain: String)
