/*
 * A channel hit with fixed channel type.
 */
package com.syvonix.finochat.finosearch.model

import com.syvonix.finochat.finosearch.annotation.FILTER_TYPE_CHANNEL

class ChannelSearchResult(val matchedString: String?,
                          val roomId: String, val avatarUrl: String?, val name: String?, val topic: String?,
                          val aliases: List<String>?,
                          var joined: Boolean = false) : BaseSearchResult(FILTER_TYPE_CHANNEL)
