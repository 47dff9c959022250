/*
 * Pages through a room's media events on both sides of a given event by calling contextMoreSearch
 * with the "media" filter, ten events per request. Each direction keeps its own finished flag
 * taken from the server response; once that flag is set, later calls in that direction return at
 * once. Returned events that convert to MediaViewerData go to onDataLoad, tagged "down" or "up" so
 * the caller knows which side they extend. Failures are only logged and leave the flags as they
 * were, so the same call can be made again.
 */
package com.syvonix.finochatmessage.chat.widget

import android.annotation.SuppressLint
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.repository.matrix.toMediaViewerData
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.ContextMoreSearchResponse

class RoomImageVideoLoader(
    private val roomId: String,
    private val onDataLoad: (List<MediaViewerData>, String) -> Unit
) {
    companion object {
        private const val TAG = "RoomImageVideoLoader"

        /**
         * Number of events asked for per request in either direction.
         */
        private const val SEARCH_PAGE_SIZE = 10
    }

    /**
     * Set only from a successful response and never reset, so a loader instance stops fetching in
     * that direction for good.
     */
    private var downFinished = false
    private var upFinished = false

    @SuppressLint("CheckResult")
    fun searchDown(startEventId: String?) {
        Log.d(TAG, "searchDown eventId : $startEventId")
        if (downFinished) {
            Log.d(TAG, "downFinished")
            return
        }
        // With no start event there is nothing to search from, so a null or empty id is a no-op.
        if (startEventId == null || startEventId.isEmpty()) return
        Log.d(TAG, "searchDown")
        // Requires a current session; the !! throws if none exists.
        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
            .contextMoreSearch(
            roomId,
            "media",
            startEventId,
            "down",
            SEARCH_PAGE_SIZE,
            object : ApiCallback<ContextMoreSearchResponse> {
                // Errors neither call onDataLoad nor change downFinished.
                override fun onMatrixError(e: MatrixError?) {
                    Log.e(TAG, "searchDown onMatrixError : ${e?.localizedMessage}")
                }

                override fun onNetworkError(e: java.lang.Exception?) {
                    Log.e(TAG, "searchDown onNetworkError : ${e?.localizedMessage}")
                }

                override fun onUnexpectedError(e: java.lang.Exception?) {
                    Log.e(TAG, "searchDown onUnexpectedError : ${e?.localizedMessage}")
                }

                override fun onSuccess(response: ContextMoreSearchResponse?) {
                    Log.d(TAG, "searchDown response : $response")
                    response?.also {
                        // The flag is stored before onDataLoad runs, so a call made from inside
                        // the callback already sees it.
                        downFinished = it.downFinished
                        // Events that are null or don't convert to MediaViewerData are dropped, so
                        // the list can be shorter than the page size or empty.
                        onDataLoad(it.downEvents.filterNotNull().mapNotNull {
                            it.toMediaViewerData()
                        }, "down")
                    }
                }
            })
    }

    @SuppressLint("CheckResult")
    fun searchUp(startEventId: String?) {
        Log.d(TAG, "searchUp : $startEventId")
        if (upFinished) {
            Log.d(TAG, "upFinished")
            return
        }
        if (startEventId == null || startEventId.isEmpty()) return
        Log.d(TAG, "searchUp")
        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
            .contextMoreSearch(
            roomId,
            "media",
            startEventId,
            "up",
            SEARCH_PAGE_SIZE,
            object : ApiCallback<ContextMoreSearchResponse> {
                override fun onMatrixError(e: MatrixError?) {
                    Log.e(TAG, "searchUp onMatrixError : ${e?.localizedMessage}")
                }

                override fun onNetworkError(e: java.lang.Exception?) {
                    Log.e(TAG, "searchUp onNetworkError : ${e?.localizedMessage}")
                }

                override fun onUnexpectedError(e: java.lang.Exception?) {
                    Log.e(TAG, "searchUp onUnexpectedError : ${e?.localizedMessage}")
                }


                override fun onSuccess(response: ContextMoreSearchResponse?) {
                    Log.d(TAG, "searchUp response : $response")
                    response?.also {
                        // Mirrors searchDown but reads upFinished and upEvents, with results
                        // tagged "up".
                        upFinished = it.upFinished
                        Log.d(TAG, "searchUp : ${it.upEvents.map { it.eventId }}")
                        onDataLoad(it.upEvents.filterNotNull().mapNotNull {
                            it.toMediaViewerData()
                        }, "up")
                    }
                }
            })
    }
}
