/*
 * Common parent of search result rows; type holds a filter type string that tells the kinds apart.
 */
package com.syvonix.finochat.finosearch.model

open class BaseSearchResult(val type: String)
