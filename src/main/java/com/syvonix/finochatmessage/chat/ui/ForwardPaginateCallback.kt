/*
 * Handles the result of a forward pagination request for MessageListFragment. Every outcome ends
 * in onEndOfPagination, which clears mIsFwdPaginating and hides the forward progress indicator. On
 * success, back pagination is locked until the new rows have been announced to the adapter and the
 * posted step has run.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochat.utils.Log

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

internal class ForwardPaginateCallback(
        private val fragment: MessageListFragment,
        private val countBeforeUpdate: Int
) : ApiCallback<Int> {

    private fun onEndOfPagination(msg: String?) {
        // A null msg comes from the success paths and skips the error log.
        msg?.let { Log.e("MessageListFragment", "forwardPaginate fails : $msg") }
        fragment.mIsFwdPaginating = false
        fragment.hideLoadingForwardProgress()
    }

    override fun onMatrixError(e: MatrixError) {
        onEndOfPagination(e.localizedMessage)
    }

    override fun onNetworkError(e: Exception) {
        onEndOfPagination(e.localizedMessage)
    }

    override fun onUnexpectedError(e: Exception) {
        onEndOfPagination(e.localizedMessage)
    }

    override fun onSuccess(info: Int?) {
        fragment.mLockBackPagination = true
        // Only an explicit 0 takes this branch; a null info is treated as rows added.
        if (info == 0) {
            Log.d("MessageListFragment", "forwardPaginate ends : nothing to add")
            onEndOfPagination(null)
            fragment.mLockBackPagination = false
        } else {
            val addedCount = fragment.messageAdapter.itemCount - countBeforeUpdate
            // With countBeforeUpdate 30 and 42 items, 12 rows are reported as inserted at position
            // 30.
            fragment.messageAdapter.notifyItemRangeInserted(countBeforeUpdate, addedCount)

            fragment.messageListView.post {
                // The count is read again inside the post, and back pagination is unlocked only
                // there.
                val addedCount = fragment.messageAdapter.itemCount - countBeforeUpdate
                Log.d("MessageListFragment", "forwardPaginate ends with $addedCount new items.")
                onEndOfPagination(null)
                fragment.mLockBackPagination = false
            }
        }
    }
}
