/*
 * Builds a SEARCH_MESSAGE request for searchKey, limited to the roomId of every room in the
 * current session's store.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.SEARCH_MESSAGE
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import com.syvonix.finochat.services.ServiceFactory

import java.util.concurrent.Callable

class MessageSearchRequest(private val searchKey: String) : Callable<SearchRequest> {
    override fun call(): SearchRequest {
        return SearchRequest(
            SEARCH_MESSAGE,
            searchKey,
            ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.dataHandler.store.rooms.map { room -> room.roomId })
    }

}
