/*
 * Handles the result of a backward history request for MessageListFragment, sending any error to
 * the fragment and, on success, fixing the scroll position and deciding whether to fetch again.
 * countBeforeUpdate is the adapter count taken before the request, so subtracting it from the
 * current count gives the number of new rows. The callback reads and writes the fragment's
 * mLockFwdPagination, mIsBackPaginating and mIsInitialSyncing flags. fillHistory selects a mode
 * that keeps requesting while the list is visible and its first visible row is among the first 10.
 */
package com.syvonix.finochatmessage.chat.ui

import android.app.Activity
import android.view.View

import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

internal class BackPaginateCallback(
        private val fragment: MessageListFragment,
        private val countBeforeUpdate: Int,
        private val fillHistory: Boolean,
        activity: Activity
) : SimpleApiCallback<Int>(activity) {

    /**
     * All three failure paths go to the same fragment handler, so the fragment alone decides how
     * to recover from an error.
     */
    override fun onMatrixError(e: MatrixError) {
        fragment.onPaginateRequestError(e)
    }

    override fun onNetworkError(e: Exception) {
        fragment.onPaginateRequestError(e)
    }

    override fun onUnexpectedError(e: Exception) {
        fragment.onPaginateRequestError(e)
    }

    override fun onSuccess(info: Int?) {
        // Posting runs the body later on the view's thread, and the item count read there is
        // compared with countBeforeUpdate.
        fragment.messageListView.post {
            // Forward pagination stays blocked while the scroll is adjusted, and both branches
            // below set the flag back to false.
            fragment.mLockFwdPagination = true
            val addedCount = fragment.messageAdapter.itemCount - countBeforeUpdate
            Log.d("MessageListFragment", "backPaginate : ends with $addedCount new items (total : ${fragment.messageAdapter.itemCount})")
            if (addedCount != 0) {
                // With fillHistory and 50 rows this is 49, the last row; otherwise, if row 3 was
                // first visible and 20 rows were added, it is 23, keeping the same message at the
                // top when the new rows come before it.
                val nextScrollPos = if (fillHistory) fragment.messageAdapter.itemCount - 1 else fragment.messageListLayoutManager.findFirstVisibleItemPosition() + addedCount
                Log.d("MessageListFragment", "backPaginate : jump to $nextScrollPos")
                // -12345678 is the sentinel value of mFirstVisibleRowY
                if (fillHistory || -12345678 == fragment.mFirstVisibleRowY) {
                    fragment.messageListLayoutManager.scrollToPosition(nextScrollPos)
                }
            }
            if (fragment.mMessagesService.canBackPaginate()) {
                Log.d("MessageListFragment", "backPaginate again")
                fragment.mLockFwdPagination = false
                fragment.mIsBackPaginating = false
                // An empty chunk retries at once in either mode, because nothing changed on screen
                // that would prompt another request.
                if (addedCount == 0) {
                    Log.d("MessageListFragment", "backPaginate again because there was nothing in the current chunk")
                    fragment.backPaginate(fillHistory)
                } else if (fillHistory) {
                    // When filling stops, initial sync is marked done and the scroll listener is
                    // installed.
                    if (fragment.messageListView.visibility == View.VISIBLE && fragment.messageListLayoutManager.findFirstVisibleItemPosition() < 10) {
                        Log.d("MessageListFragment", "backPaginate : fill history")
                        fragment.backPaginate(fillHistory)
                    } else {
                        Log.d("MessageListFragment", "backPaginate : history should be filled")
                        fragment.hideLoadingBackProgress()
                        fragment.mIsInitialSyncing = false
                        fragment.setMessageListViewScrollListener()
                    }
                } else {
                    fragment.hideLoadingBackProgress()
                }
            } else {
                // With no more history, the scroll listener is installed and both pagination flags
                // are cleared.
                Log.d("MessageListFragment", "no more backPaginate")
                fragment.setMessageListViewScrollListener()
                fragment.hideLoadingBackProgress()
                fragment.mIsBackPaginating = false
                fragment.mLockFwdPagination = false
            }
        }
    }
}
