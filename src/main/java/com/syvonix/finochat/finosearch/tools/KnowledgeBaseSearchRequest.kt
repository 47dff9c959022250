/*
 * Builds a SEARCH_KNOWLEDGE request for the given key, limited to the roomId of every room held in
 * the current session's store.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.SEARCH_KNOWLEDGE
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import com.syvonix.finochat.services.ServiceFactory

import java.util.concurrent.Callable

class KnowledgeBaseSearchRequest(private val key: String) : Callable<SearchRequest> {
    override fun call(): SearchRequest {
        return SearchRequest(
            SEARCH_KNOWLEDGE,
            key,
            ServiceFactory.getInstance()
                .sessionManager
                .getCurrentSession()!!
                .dataHandler
                .store
                .rooms
                .map {
                    it.roomId
                }
        )
    }
}
