/*
 * Searches the messages of one room by keyword and shows the hits in a list that loads further
 * pages as the user scrolls, with an empty-state message when nothing matches. start() passes the
 * room id, room name and initial keyword in the Intent, and onCreate builds the views, runs a
 * first search for that keyword and then searches again on each debounced edit of the search
 * field. getResult and loadMore share the paging state mNextBatchKey and mNextBatchId, and
 * getResult tags each request with mSearchSeq so only the newest reply is shown. onDestroy asks
 * the current session to cancel searches.
 */
package com.syvonix.finochat.finosearch.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.adapter.SearchMessageAdapter
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.LoadingView
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.views.ClearableEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse
import java.util.concurrent.TimeUnit

class SearchMessagesActivity : BaseActivity() {

    /**
     * The room id, room name and keyword are read from the launching Intent on first use, under
     * the extra keys set in start().
     */
    private val mRoomId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_ROOM_ID)
    }
    private val mRoomName by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_ROOM_NAME)
    }
    private val mRoomKeyword by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_ROOM_KEYWORD)
    }
    /**
     * Query of the last successful search; stays null until one succeeds, which keeps loadMore
     * from paging before then.
     */
    private var mNextBatchKey: String? = null
    /**
     * Server token for the next page of results; null means the server reported no further page.
     */
    private var mNextBatchId: String? = null
    /**
     * Counter bumped by every getResult call, so a reply can tell whether a newer search was
     * started after it.
     */
    @Volatile
    private var mSearchSeq = 0
    private lateinit var mAdapter: SearchMessageAdapter
    private lateinit var mEndlessScroll: EndlessRecyclerViewScrollListener
    /**
     * Wraps the RecyclerView so it can be swapped for the no-result layout and back; built on
     * first use.
     */
    private val mStatusManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(findViewById<RecyclerView>(R.id.recyclerView))
                .setEmptyLayout(R.layout.sdkcommon_layout_users_preview_searcher_no_result)
                .build()
    }
    private val colorSpan by lazy(LazyThreadSafetyMode.NONE) {
        ForegroundColorSpan(this.attrColor(R.attr.TP_color_normal))
    }

    /**
     * Shows the empty layout with a message that names the query, coloring the quoted part of that
     * message.
     */
    private fun emptyResults(text: String) {
        // Long queries are cut for display, e.g. a 13-character query keeps its first 10
        // characters followed by the ellipsis string.
        val searchText = if (text.length > MAX_DISPLAY_LENGTH) {
            text.substring(0, MAX_DISPLAY_LENGTH) + getString(R.string.ellipses)
        } else {
            text
        }
        val content = getString(R.string.find_no_relative_results, searchText)
        val spannableBuilder = SpannableStringBuilder(content)
        // The span covers the characters between the first and last double quote, e.g. in No
        // results for "abc" start is 16 and end is 19, which colors abc.
        val start = content.indexOf("\"") + 1
        val end = content.lastIndexOf("\"")
        spannableBuilder.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mStatusManager.getEmptyLayout()
                .findViewById<TextView>(R.id.text).text = spannableBuilder

        mStatusManager.showEmptyLayout()
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finosearch_activity_room_message)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setRoomName()
        mAdapter = SearchMessageAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        val layoutManager: RecyclerView.LayoutManager = findViewById<RecyclerView>(R.id.recyclerView).layoutManager!!
        // The listener's three callback arguments are ignored; reaching the end of the list only
        // triggers loadMore.
        mEndlessScroll = EndlessRecyclerViewScrollListener(layoutManager, { _, _, _ -> loadMore() }, 14)
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(mEndlessScroll)
        // RxTextView emits the field's current text on subscription, so a non-empty prefilled
        // keyword also reaches getResult after the 500 ms debounce; empty text is dropped by the
        // filter.
        RxTextView.textChanges(findViewById<ClearableEditText>(R.id.edt_search)).debounce(500, TimeUnit.MILLISECONDS)
                .compose(bindToLifecycle())
                .filter { s ->
                    s.isNotEmpty()
                }.subscribe {
                    getResult(it)
                }
        // The first search uses pick = true, so it runs even when the passed keyword is blank.
        getResult(mRoomKeyword, true)
    }

    /**
     * Debounced calls can arrive off the main thread, which is why each view change here is posted
     * with runOnUiThread.
     */
    private fun getResult(query: CharSequence, pick: Boolean = false) {
        runOnUiThread { mEndlessScroll.resetState() }
        // The value captured here is compared with mSearchSeq in onSuccess; any later call raises
        // the counter and makes this reply be ignored.
        val seq = ++mSearchSeq
        // A blank edit such as spaces only clears the list and shows it in its normal state
        // instead of searching; the initial pick call skips this.
        if (query.isBlank() && !pick) {
            runOnUiThread {
                mStatusManager.showSuccessLayout()
                mAdapter.clear()
            }
            return
        }
        runOnUiThread {
            findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
        }

        val key = query.toString()
        // Nothing is requested when there is no current session, and the loading view then stays
        // visible.
        ServiceFactory.getInstance().sessionManager.currentSession?.advanceSearchMedias(key, mRoomId, "", null, object : ApiCallback<AdvanceSearchResponse> {
            override fun onMatrixError(e: MatrixError?) {
                onError(msg = e.toString())
            }

            override fun onUnexpectedError(e: Exception) {
                onError(e = e)
            }

            override fun onSuccess(returnEntity: AdvanceSearchResponse) {
                // Only the latest search may update the results.
                if (seq != mSearchSeq) return
                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                // The key is stored only on success, so loadMore always pages the query whose
                // results are on screen.
                mNextBatchKey = key
                val roomEvents = returnEntity.searchCategories?.roomEvents
                val result = roomEvents?.results ?: emptyList()
                mNextBatchId = roomEvents?.nextBatch
                // Paging continues only while the server returns a next-batch token.
                mEndlessScroll.setHasMoreData(mNextBatchId != null)
                if (result.isEmpty()) {
                    emptyResults(key)
                } else {
                    hideSoftInput(this@SearchMessagesActivity)
                    mStatusManager.showSuccessLayout()
                    mAdapter.refresh(result, key)
                }
            }

            override fun onNetworkError(e: Exception) {
                onError(e = e)
            }

        })
    }

    /**
     * Appends the next page of the current query, using the batch token saved by the last
     * successful reply.
     */
    private fun loadMore() {
        // Returns at once before any search has succeeded.
        val key = mNextBatchKey ?: return
        val nextId = mNextBatchId
        findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
        ServiceFactory.getInstance().sessionManager.currentSession?.advanceSearchMedias(key, mRoomId, "", nextId, object : ApiCallback<AdvanceSearchResponse> {
            override fun onMatrixError(e: MatrixError?) {
                onError(msg = e.toString())
            }

            override fun onUnexpectedError(e: Exception) {
                onError(e = e)
            }

            override fun onSuccess(returnEntity: AdvanceSearchResponse) {
                // The loading view is hidden even when the page is then discarded as stale.
                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                // A newer search has replaced the list this page belongs to.
                if (key != mNextBatchKey || nextId != mNextBatchId) return
                val roomEvents = returnEntity.searchCategories?.roomEvents
                val result = roomEvents?.results ?: emptyList()
                mNextBatchId = roomEvents?.nextBatch
                mEndlessScroll.setHasMoreData(mNextBatchId != null)
                if (result.isNotEmpty()) {
                    hideSoftInput(this@SearchMessagesActivity)
                    mAdapter.addAll(result, key)
                }
            }

            override fun onNetworkError(e: Exception) {
                onError(e = e)
            }

        })
    }

    /**
     * Hides the loading view and logs the exception with its stack trace, or else the message; the
     * list and status layout keep their current state.
     */
    private fun onError(e: Exception? = null, msg: String? = null) {
        findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
        if (e != null) {
            Log.e(TAG, "getResult", e)
        } else if (msg != null) {
            Log.e(TAG, "getResult: $msg")
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setRoomName() {
        // Room names longer than 6 characters are cut, e.g. Marketing becomes Market... in the
        // toolbar hint.
        val roomName = mRoomName!!
        val roomNameView = findViewById<TextView>(R.id.roomNameHint)
        if (roomName.length <= 6) {
            roomNameView.text = roomName
        } else {
            roomNameView.text = roomName.substring(0, 6) + "..."
        }
        val keyword = mRoomKeyword!!
        // The keyword is put into the search field with the cursor at its end; this runs before
        // the text-change subscription in onCreate.
        findViewById<ClearableEditText>(R.id.edt_search).setText(keyword)
        findViewById<ClearableEditText>(R.id.edt_search).setSelection(keyword.length)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the base class teardown and only when a session exists.
        ServiceFactory.getInstance().sessionManager.currentSession?.cancelSearchMessagesByText()
    }

    companion object {

        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"

        private const val EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME"

        private const val EXTRA_ROOM_KEYWORD = "EXTRA_ROOM_KEYWORD"

        private const val TAG = "SearchMessagesActivity"

        /**
         * Maximum number of query characters quoted in the no-result message.
         */
        private const val MAX_DISPLAY_LENGTH = 10

        /**
         * Builds the Intent with the three extras this activity reads; all three are required here
         * as non-null strings.
         */
        fun start(context: Context, roomId: String, roomName: String, keyword: String) {
            context.startActivity(Intent(context, SearchMessagesActivity::class.java)
                    .putExtra(EXTRA_ROOM_ID, roomId)
                    .putExtra(EXTRA_ROOM_NAME, roomName)
                    .putExtra(EXTRA_ROOM_KEYWORD, keyword))
        }

    }

}
