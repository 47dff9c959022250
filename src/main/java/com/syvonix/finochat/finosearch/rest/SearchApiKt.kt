/*
 * Creates a new SearchApi proxy from the shared Retrofit instance on each call, and defines
 * integer codes for search categories, with gaps between them.
 */
package com.syvonix.finochat.finosearch.rest

import com.syvonix.finochat.rest.RetrofitUtil

fun getSearchApi(): SearchApi = RetrofitUtil.retrofit().create(SearchApi::class.java)

const val SEARCH_ALL = 0
const val SEARCH_MESSAGE = 2
const val SEARCH_CONTACTS = 4
const val SEARCH_KNOWLEDGE = 5
const val SEARCH_APPLET = 7
const val SEARCH_CHANNEL = 8
const val SEARCH_TAGS = 9
const val SEARCH_LOCAL_CALENDAR = 10
const val SEARCH_SHARE_DISK = 11
