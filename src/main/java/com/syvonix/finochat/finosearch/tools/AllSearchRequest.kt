/*
 * Builds a SEARCH_ALL request for the given key, limited to the roomId of every room in the
 * current session's store.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.SEARCH_ALL
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import com.syvonix.finochat.services.ServiceFactory

import java.util.concurrent.Callable

class AllSearchRequest(private val key: String) : Callable<SearchRequest> {
    override fun call(): SearchRequest {
        return SearchRequest(
            SEARCH_ALL,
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
