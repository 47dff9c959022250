/*
 * Builds a tag SearchRequest only when called, carrying the key and the id of every room in the
 * current session's store.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.SEARCH_TAGS
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import com.syvonix.finochat.services.ServiceFactory
import java.util.concurrent.Callable

/**
 * 获取企业标签数据
 * out: SearchRequest
 */
internal class TagSearchRequest(
    private val key: String
) : Callable<SearchRequest> {

    override fun call(): SearchRequest {
        val searchType = SEARCH_TAGS
        // Rooms are read at call time, not at construction. A missing current session throws here.
        val roomIds = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
            .store.rooms.map {
                it.roomId
            }
        return SearchRequest(searchType, key, roomIds)
    }
}
