/*
 * A contact hit with fixed contact type. Every field but title, tags and userId defaults to an
 * empty string, so a missing phone or email shows as empty rather than null.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_CONTACT

class ContactSearchResult(val matchedStr: String = "",
                          val title: String,
                          val tags: ArrayList<String>?,
                          val userId: String,
                          val practiceNum: String = "",
                          val phone: String = "",
                          val email: String = "",
                          val hotline: String = "") : BaseSearchResult(FILTER_TYPE_CONTACT)
