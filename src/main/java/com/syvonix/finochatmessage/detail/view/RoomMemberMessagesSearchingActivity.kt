/*
 * Shows, page by page, the messages one member posted in one room, using the current session's
 * advanced search. onCreate reads the room and user ids from the launching intent, connects the
 * adapter and an endless-scroll listener to the list, then calls startLoading with a null batch
 * token and a count of 20. Each successful response stores its next batch token in mNextBatchId,
 * which loadMore sends back to fetch and append the following page. A null token stops further
 * loading, and a failed request only hides the loading view and logs.
 */
package com.syvonix.finochatmessage.detail.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.adapter.RoomMemberMessagesAdapter

import kotlinx.android.synthetic.main.activity_room_member_messages_searching.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse

class RoomMemberMessagesSearchingActivity : BaseActivity() {

    /**
     * Must match the literal key used in start, because onCreate reads the id back under this
     * name.
     */
    private val EXTRA_ROOM_ID = "RoomId"

    private val EXTRA_USER_ID = "UserId"

    private lateinit var mRoomID: String
    private lateinit var mUserId: String

    private lateinit var mAdapter: RoomMemberMessagesAdapter
    private lateinit var mEndlessScroll: EndlessRecyclerViewScrollListener

    /**
     * Holds the token for the next page and is replaced by every successful response; it becomes
     * null once the server sends no further batch.
     */
    private var mNextBatchId: String? = ""
    /**
     * Built on first use, and emptyResults is its only user, so it is created only when the first
     * search returns no results.
     */
    private val mStatusManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(list).setEmptyLayout(R.layout.sdkcommon_layout_users_preview_searcher_no_result).build()
    }

    private val TAG = "MemberMessagesSearching"

    companion object {
        fun start(activity: Activity, roomId: String, userId: String) {
            activity.startActivity(Intent(activity, RoomMemberMessagesSearchingActivity::class.java)
                    .putExtra("RoomId", roomId)
                    .putExtra("UserId", userId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_room_member_messages_searching)
        val toolbar = this.findViewById<View>(R.id.toolbar) as Toolbar
        this.initToolBar(toolbar)
        this.setTitle(R.string.search_by_member)
        // The null assertion throws if the activity was launched without these extras rather than
        // through start.
        mRoomID = intent.getStringExtra(EXTRA_ROOM_ID)!!
        mUserId = intent.getStringExtra(EXTRA_USER_ID)!!

        mAdapter = RoomMemberMessagesAdapter(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = mAdapter
        list.setWillNotDraw(false)
        // The listener relies on the layout manager set above, so the order matters; it ignores
        // its callback arguments and simply calls loadMore.
        mEndlessScroll = EndlessRecyclerViewScrollListener(list.layoutManager!!, { _, _, _ -> loadMore() }, 5)
        list.addOnScrollListener(mEndlessScroll)

        startLoading()
    }

    /**
     * Puts the no-results text into the empty layout before showing it, which covers the list.
     */
    private fun emptyResults() {
        val layout = mStatusManager.emptyLayout
        val tv = layout.findViewById<TextView>(R.id.text)
        tv.text = getString(R.string.no_relevant_found)
        mStatusManager.showEmptyLayout()
    }

    private fun loadMore() {
        // Reads the token once so this request uses the value current when loading began.
        val nextBatchId = mNextBatchId
        loadingView.visibility = View.VISIBLE
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        session.advanceSearchMedias(null, mRoomID, mUserId, "", nextBatchId, 20, object : ApiCallback<AdvanceSearchResponse> {
            override fun onMatrixError(e: MatrixError?) {
                onError(null, "$e")
            }

            override fun onNetworkError(e: Exception) {
                onError(e, null)
            }

            override fun onUnexpectedError(e: Exception) {
                onError(e, null)
            }

            override fun onSuccess(searchResponse: AdvanceSearchResponse) {
                loadingView.visibility = View.GONE
                // Any missing level of the response yields an empty list, so an empty page appends
                // nothing and does not show the empty layout.
                val mutableListResults = searchResponse.searchCategories?.roomEvents?.results ?: ArrayList<Event>()
                mNextBatchId = searchResponse.searchCategories?.roomEvents?.nextBatch
                // For example, a nextBatch of null turns endless loading off, while any string
                // keeps it on for the next scroll.
                mEndlessScroll.setHasMoreData(mNextBatchId != null)
                if (mutableListResults.isNotEmpty()) {
                    mAdapter.addData(mutableListResults)
                }
            }
        })
    }

    /**
     * Hides the loading view so it does not stay visible after a failure. It does not change the
     * token or the scroll state, so a later scroll calls loadMore with the same token.
     */
    private fun onError(exception: Exception?, errorMessage: String?) {
        loadingView.visibility = View.GONE
        if (exception != null) {
            // An exception is logged with its stack trace, and a server error is logged only as
            // its text.
            Log.e(TAG, "getResult", exception)
        } else if (errorMessage != null) {
            Log.e(TAG, "getResult: $errorMessage")
        }
    }

    /**
     * A null token asks for the first page, and its results go to onData rather than addData.
     */
    private fun startLoading() {
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        session.advanceSearchMedias(null, mRoomID, mUserId, "", null, 20,
                object : ApiCallback<AdvanceSearchResponse> {
                    override fun onMatrixError(e: MatrixError?) {
                        onError(null, "$e")
                    }

                    override fun onNetworkError(e: Exception) {
                        onError(e, null)
                    }

                    override fun onUnexpectedError(e: Exception) {
                        onError(e, null)
                    }

                    override fun onSuccess(searchResponse: AdvanceSearchResponse) {
                        loadingView.visibility = View.GONE
                        val mutableListResults = searchResponse.searchCategories?.roomEvents?.results ?: ArrayList<Event>()
                        mNextBatchId = searchResponse.searchCategories?.roomEvents?.nextBatch
                        mEndlessScroll.setHasMoreData(mNextBatchId != null)
                        if (mutableListResults.isNotEmpty()) {
                            mAdapter.onData(mutableListResults)
                        } else {
                            // Only this first request can show the empty layout, and only when it
                            // returns no results.
                            emptyResults()
                        }
                    }
                })
    }
}
