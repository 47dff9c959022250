/*
 * Builds a shared-disk SearchRequest only when called, carrying the search key and the id of every
 * room in the current session's store.
 */
package com.syvonix.finochat.finosearch.tools

import com.syvonix.finochat.finosearch.rest.SEARCH_SHARE_DISK
import com.syvonix.finochat.finosearch.rest.model.SearchRequest
import com.syvonix.finochat.services.ServiceFactory
import java.util.concurrent.Callable

/**
 * 获取共享云盘数据
 * out: SearchRequest
 */
internal class ShareDiskSearchRequest(
    private val searchKey: String
) : Callable<SearchRequest> {

    override fun call(): SearchRequest {
        val diskType = SEARCH_SHARE_DISK
        // Rooms are read at call time, not at construction. A missing current session throws here.
        val roomIds = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.rooms.map {
            it.roomId
        }
        return SearchRequest(diskType, searchKey, roomIds)
    }
}
