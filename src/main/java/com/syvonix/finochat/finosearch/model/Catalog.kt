/*
 * A section heading row whose type is always the catalog filter.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_CATALOG

class Catalog(val title: String) : BaseSearchResult(FILTER_TYPE_CATALOG)
