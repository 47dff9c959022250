/*
 * A knowledge base hit with fixed type. Every field but group defaults to an empty string, so
 * group is the only one a caller must pass.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_KNOWLEDGE_BASE

class KnowledgeResult(val matchedStr: String = "",
                      val title: String = "",
                      val description: String = "",
                      val image: String = "",
                      val group: String,
                      val date: String = "",
                      val url: String = "") : BaseSearchResult(FILTER_TYPE_KNOWLEDGE_BASE)
