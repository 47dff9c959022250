/*
 * String keys shared by the search screen for page states, filter types, and the extra that names
 * a specific search type.
 */
package com.syvonix.finochatmessage.search.annotation

const val PAGE_STATE_ON_ENTER = "onEnter"
const val PAGE_STATE_ON_SEARCH_ALL = "onSearchAll"
const val PAGE_STATE_ON_SEARCH_UNSPECIFIC = "onSearchUnSpecific"
const val PAGE_STATE_ON_SEARCH_SPECIFIC = "onSearchSpecific"
const val FILTER_TYPE_NONE = "none"
const val FILTER_TYPE_MESSAGES_SEARCHING = "members"
const val FILTER_TYPE_DATE = "date"
const val FILTER_TYPE_LINK = "url"
const val FILTER_TYPE_FILE = "file"
const val FILTER_TYPE_MEDIA = "media"
const val EXTRA_SPECIFIC_TYPE = "EXTRA_SPECIFIC_TYPE"
