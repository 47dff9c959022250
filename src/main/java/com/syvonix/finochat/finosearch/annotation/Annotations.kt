/*
 * String constants shared by the search code: filter types that tag result rows and listener
 * calls, page state names, and one extra key. Result classes and callers compare these as plain
 * strings, so renaming a value changes what matches.
 */
package com.syvonix.finochat.finosearch.annotation

const val FILTER_TYPE_NONE = "none"
const val FILTER_TYPE_MESSAGE = "message"
const val FILTER_TYPE_CHANNEL = "channel"
const val FILTER_TYPE_NETDISK = "netdisk"
const val FILTER_TYPE_APPLET = "applet"
const val FILTER_TYPE_CONTACT = "contact"
const val FILTER_TYPE_ON_MORE = "more"
const val FILTER_TYPE_APPLET_ALL = "applet_all"
const val FILTER_TYPE_CATALOG = "catalog"
const val FILTER_TYPE_SHARE_DISK = "shareDisk"
const val FILTER_TYPE_KNOWLEDGE_BASE = "knowledge_base"
const val FILTER_TYPE_TAGS = "tags"
const val FILTER_TYPE_CHAT = "chat"

const val PAGE_STATE_ON_SEARCH_ALL = "onSearchAll"
const val PAGE_STATE_ON_SEARCH_SPECIFIC = "onSearchSpecific"
const val PAGE_STATE_ON_SEARCH_UNSPECIFIC = "onSearchUnSpecific"
const val PAGE_STATE_ON_ENTER = "onEnter"

const val EXTRA_SPECIFIC_TYPE = "EXTRA_SPECIFIC_TYPE"
