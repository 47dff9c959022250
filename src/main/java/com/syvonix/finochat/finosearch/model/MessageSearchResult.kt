/*
 * A message hit holding the raw query, the matched strings, the room and event it points to, and a
 * count. Unlike the fixed-type results, the caller chooses its type.
 */
package com.syvonix.finochat.finosearch.model

class MessageSearchResult(type: String,
                          val rawKeyString: String,
                          val matchedString: ArrayList<String>,
                          val roomName: String,
                          val roomId: String,
                          val eventId: String,
                          val description: String,
                          val count: Int
                         ) : BaseSearchResult(type)
