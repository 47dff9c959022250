/*
 * Callbacks that pass a filter type string when the user asks for more results or a specific
 * search.
 */
package com.syvonix.finochat.finosearch.callback

interface SearchActionListener {

    fun onMoreClicked(type: String)

    fun onSearchSpecificMultiTypes(type: String)

    fun onSearchSpecific(type: String)

}
