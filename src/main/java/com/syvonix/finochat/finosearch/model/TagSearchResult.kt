/*
 * Carries one tag-search hit: a title and user ID, optional contact fields that default to empty
 * strings, and nullable lists of all tags and matched tags.
 */
package com.syvonix.finochat.finosearch.model

import java.util.ArrayList

class TagSearchResult(val matchedStr: String = "",
                      val title: String,
                      val tags: ArrayList<String>?,
                      val userId: String,
                      val practiceNum: String = "",
                      val phone: String = "",
                      val email: String = "",
                      val hotline: String = "",
                      val matchTag: ArrayList<String>?) : BaseSearchResult("tags")
