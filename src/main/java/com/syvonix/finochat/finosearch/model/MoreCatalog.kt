/*
 * A "more" row; its type is fixed while filterType names the category it expands.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_ON_MORE

class MoreCatalog(val filterType: String) : BaseSearchResult(FILTER_TYPE_ON_MORE)
