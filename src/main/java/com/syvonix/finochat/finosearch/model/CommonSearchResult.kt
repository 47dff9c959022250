/*
 * A plain title and description row whose type the caller supplies.
 */
package com.syvonix.finochat.finosearch.model

class CommonSearchResult(type: String,
                         val title: String,
                         val description: String) : BaseSearchResult(type)
