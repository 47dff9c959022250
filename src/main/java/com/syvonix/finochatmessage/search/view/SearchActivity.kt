/*
 * Runs a message search inside one room. A fragment in one container shows the filter entry
 * points, and typing a keyword swaps it for a result list built from a RecyclerView and adapter.
 * Text changes start a paged server search through getResult, and loadMore continues it when the
 * endless-scroll listener fires; the keyword and next-batch token stay in fields, and a sequence
 * counter drops replies from searches that have been replaced. Filter choices and back presses
 * move a string page state in the view model's controller between "onEnter", "onSearchAll",
 * "onSearchUnSpecific" and "onSearchSpecific". Observers copy the controller's live values into
 * the arrow, the filter label and the search hint.
 */
package com.syvonix.finochatmessage.search.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.LoadingView
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.Utils
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.detail.adapter.RoomSearchAdapter
import com.syvonix.finochatmessage.search.annotation.EXTRA_SPECIFIC_TYPE
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.viewmodel.SearchViewModel
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.replaceFragment
import com.syvonix.utility.views.ClearableEditText

import com.jakewharton.rxbinding2.widget.RxTextView

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse

/**
 * The subscription from RxTextView is not kept; its lifetime is tied to the activity through
 * bindToLifecycle instead.
 */
@SuppressLint("CheckResult")
class SearchActivity : BaseActivity(), SearchFiltersView.FilterListener, SearchFragment.EventListener {

    companion object {
        private const val EXTRA_ROOM_ID = "ROOM_ID"
        private const val EXTRA_IS_DIRECT = "ROOM_IS_DIRECT"
        private const val TAG = "SearchActivity"
        private const val MAX_DISPLAY_LENGTH = 10

        /**
         * Does nothing when activity is null. A null or empty filter opens the normal entry page,
         * while a non-empty one makes onCreate go straight to that filter and makes back finish at
         * once.
         */
        fun start(activity: Activity?, roomId: String, isDirect: Boolean, filter: String? = null) {
            activity ?: return
            activity.startActivity(Intent(activity, SearchActivity::class.java)
                    .putExtra(EXTRA_IS_DIRECT, isDirect)
                    .putExtra(EXTRA_ROOM_ID, roomId)
                    .putExtra(EXTRA_SPECIFIC_TYPE, filter)
            )
        }
    }

    internal lateinit var viewModel: SearchViewModel
    private lateinit var fragment: SearchFragment
    private lateinit var mAdapter: RoomSearchAdapter
    private lateinit var mEndlessScroll: EndlessRecyclerViewScrollListener

    /**
     * Read on first use, after the intent is available; getStringExtra returns null when the extra
     * is missing.
     */
    private val mRoomId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_ROOM_ID)
    }

    private val mIsDirect: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(EXTRA_IS_DIRECT, false)
    }

    /**
     * Keyword of the last first-page search that succeeded; loadMore returns at once while it is
     * null, so paging only continues a search that has already shown results.
     */
    private var mNextBatchKey: String? = null
    /**
     * Server pagination token for the next page; null means the last reply reported no further
     * batch.
     */
    private var mNextBatchId: String? = null
    /**
     * Raised once per getResult call; each callback compares the value it captured against this
     * field. For example, typing "a" then "ab" gives 1 and then 2, so a late reply for "a" is
     * ignored.
     */
    private var mSearchSeq = 0

    /**
     * Built lazily so the recycler view exists after setContentView; it swaps the list for the
     * no-result layout that emptyResults fills in.
     */
    private val mStatusManager: StatusLayoutManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(
                (findViewById<View>(R.id.recyclerView) as RecyclerView)
        ).setEmptyLayout(R.layout.sdkcommon_layout_users_preview_searcher_no_result)
                .build()
    }

    private val colorBlue: Int by lazy(LazyThreadSafetyMode.NONE) {
        attrColor(this, R.attr.TP_color_normal)
    }

    /**
     * One shared span that emptyResults reuses each time it shows the no-result text.
     */
    private val colorSpan: ForegroundColorSpan by lazy(LazyThreadSafetyMode.NONE) {
        ForegroundColorSpan(colorBlue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_room_detail_search)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        // Nothing else is set up when the view model refuses the intent, because the fragment,
        // views and observers all read viewModel.
        if (!initViewModel()) {
            finish()
            return
        }
        setupFragment()
        setupViews()
        observe()

        // An empty extra counts the same as a missing one.
        val filterType = intent.getStringExtra(EXTRA_SPECIFIC_TYPE)
        if (filterType != null && filterType.isNotEmpty()) {
            //跳转起来的，则直接进入搜索模式
            onFilterSelected(filterType)
        }
    }



    /**
     * Each observer only mirrors a controller value into a view; the controller values are changed
     * by the filter callbacks, the text watcher and back handling.
     */
    private fun observe() {
        viewModel.controller.run {
            observe(filterEnterVisible) {
                findViewById<ImageView>(R.id.iv_arrow).visibility = if (it) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.tv_filter).visibility = if (it) View.VISIBLE else View.GONE
            }
            observe(filterViewVisible) {
                findViewById<ImageView>(R.id.iv_arrow)
                        .setBackgroundResource(if (it) R.drawable.arrow_close else R.drawable.arrow_open)
            }
            observe(filterText) {
                findViewById<TextView>(R.id.tv_filter).text = it
            }
            observe(searchHint) {
                findViewById<ClearableEditText>(R.id.edt_search).hint = it
            }
        }
    }

    private fun setupViews() {

        // The same room state goes to the adapter and to the filters view, which gets it with the
        // direct-chat flag.
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        val room = session.dataHandler.store.getRoom(mRoomId)
        val state = room.state
        mAdapter = RoomSearchAdapter(this, state)
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = mAdapter
            // The callback ignores its three arguments, because loadMore takes the keyword and
            // token from fields.
            mEndlessScroll = EndlessRecyclerViewScrollListener(
                    layoutManager!!,
                    { _, _, _ ->
                        loadMore()
                    },
                    5
            )
            addOnScrollListener(mEndlessScroll)
        }

        // The arrow and the label both toggle the filters panel.
        findViewById<ImageView>(R.id.iv_arrow).setOnClickListener { changeFiltersViewVisibility() }
        findViewById<TextView>(R.id.tv_filter).setOnClickListener { changeFiltersViewVisibility() }
        findViewById<SearchFiltersView>(R.id.search_filters_view).setFilterListener(this)
        findViewById<SearchFiltersView>(R.id.search_filters_view).initData(mIsDirect, state)
        findViewById<ClearableEditText>(R.id.edt_search).run {
            // RxBinding emits the current text on subscribe, so the empty-text reset below also
            // runs once at startup.
            RxTextView.textChanges(this)
                    .compose(bindToLifecycle<CharSequence>())
                    .subscribe {
                        // Empty text shows the fragment again, hides the results, and clears
                        // keyword, load-more and empty flags in the controller.
                        if (it.isNullOrEmpty()) {
                            this@SearchActivity.findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
                            this@SearchActivity.findViewById<FrameLayout>(R.id.layoutContainer).visibility = View.GONE
                            viewModel.controller.run {
                                isEmpty.value = false
                                keyword.value = ""
                                onLoadMore.value = ""
                                // The list is cleared in place and then assigned back to itself so
                                // that LiveData tells observers about the now-empty list.
                                resultList.value?.let {
                                    (it as ArrayList).clear()
                                }
                                resultList.value = resultList.value
                                // Clearing the text while all-type results are shown returns to
                                // the entry state and hides the filter entry.
                                if (pageState.value == "onSearchAll") {
                                    viewModel.controller.pageState.value = "onEnter"
                                    viewModel.controller.filterEnterVisible.value = false
                                }
                            }
                        } else if (viewModel.controller.pageState.value == "onEnter") {
                            this@SearchActivity.findViewById<FrameLayout>(R.id.container).visibility = View.GONE
                            this@SearchActivity.findViewById<FrameLayout>(R.id.layoutContainer).visibility = View.VISIBLE
                            getResult(it)
                        }
                    }
        }

        // Hides the keyboard while the list is dragged; returning false leaves scrolling to the
        // recycler view.
        findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { _, event ->
            if (event!!.action == MotionEvent.ACTION_MOVE) {
                hideSoftInput(this@SearchActivity)
            }
            false
        }
        // Reacts only to the key release, so one Enter press triggers once.
        findViewById<ClearableEditText>(R.id.edt_search).setOnKeyListener { _, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_UP)) {
                // Hiding the keyboard is posted 100 ms later rather than done inside the key
                // callback.
                findViewById<ClearableEditText>(R.id.edt_search).postDelayed( {
                    hideSoftInput(this@SearchActivity)
                }, 100L)

                // In "onEnter" the text watcher already searched, so only filtered states reload
                // here.
                if (viewModel.controller.pageState.value != "onEnter") viewModel.loadData(findViewById<ClearableEditText>(R.id.edt_search).text.toString())

            }
            // Returning false lets the edit text handle the key as well.
            false
        }
    }

    /**
     * A touch-down outside the search box hides the keyboard and then goes through normal
     * dispatch. Every other action goes straight to the window and falls back to onTouchEvent when
     * nothing consumes it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (Utils.isEventOutSideView(findViewById<ClearableEditText>(R.id.edt_search), ev)) {
                hideSoftInput(this)
            }
        } else {
            if (window.superDispatchTouchEvent(ev)) {
                return true
            }
            return onTouchEvent(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Builds its own span from the same theme colour for the view model. The Boolean from init
     * decides whether onCreate goes on or finishes.
     */
    private fun initViewModel(): Boolean {
        viewModel = obtainViewModel()
        val colorSpan = ForegroundColorSpan(attrColor(this, R.attr.TP_color_normal))
        return viewModel.init(intent, colorSpan, mRoomId, mIsDirect)
    }

    internal fun obtainViewModel(): SearchViewModel =
            ViewModelProviders.of(this).get(SearchViewModel::class.java)

    private fun setupFragment() {
        fragment = SearchFragment.newInstance(mRoomId)
        fragment.setEventListener(this)
        // A fragment already restored in the container, for example after recreation, is not
        // replaced.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            replaceFragment(R.id.container, fragment)
        }
    }

    /**
     * Chooses by the panel's current visibility and records the result in filterViewVisible, which
     * the observer uses to swap the arrow image.
     */
    private fun changeFiltersViewVisibility() {
        if (findViewById<RelativeLayout>(R.id.search_filters_view).visibility == View.VISIBLE) {
            findViewById<SearchFiltersView>(R.id.search_filters_view).dismiss()
            viewModel.controller.filterViewVisible.value = false
        } else {
            findViewById<SearchFiltersView>(R.id.search_filters_view).show()
            viewModel.controller.filterViewVisible.value = true
        }
    }

    private fun emptyResults(keyword: String) {
        // Long keywords are cut for display: "abcdefghijkl" (12 characters) becomes "abcdefghij"
        // followed by the ellipsis string.
        val kw = if (keyword.length > MAX_DISPLAY_LENGTH) {
            keyword.substring(0, MAX_DISPLAY_LENGTH) + getString(R.string.ellipses)
        } else {
            keyword
        }

        val str = getString(R.string.find_no_relative_results, kw)
        val span = SpannableStringBuilder(str)
        // Colours the text between the first and last double quote of the formatted message, that
        // is the quoted keyword.
        span.setSpan(
                colorSpan,
                str.indexOf("\"") + 1,
                str.lastIndexOf("\""),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = span
        mStatusManager.showEmptyLayout()
    }

    /**
     * Each call resets the scroll listener's paging state and starts a new sequence number,
     * whatever the text.
     */
    private fun getResult(it: CharSequence) {
        mEndlessScroll.resetState()
        val seq = ++mSearchSeq
        // Blank text such as "   " clears the list without a request and shows the normal layout.
        if (it.isBlank()) {
            runOnUiThread{
                mStatusManager.showSuccessLayout()
                mAdapter.clear()
            }
        } else {
            runOnUiThread{
                findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
            }
            val keyword = it.toString()
            // First page: the batch token is null; the room id and the empty string are passed as
            // they are.
            ServiceFactory.getInstance().sessionManager.currentSession
                    ?.advanceSearchMedias(
                            keyword,
                            mRoomId, "", null,
                            object : ApiCallback<AdvanceSearchResponse> {
                                // Error callbacks do not check the sequence; each only hides the
                                // loading view and logs.
                                override fun onMatrixError(e: MatrixError?) {
                                    onError(e = null, error = e.toString())
                                }

                                override fun onNetworkError(e: Exception) {
                                    onError(e = e)
                                }

                                override fun onUnexpectedError(e: Exception) {
                                    onError(e = e)
                                }

                                override fun onSuccess(info: AdvanceSearchResponse) {
                                    // Only the latest search may update the results.
                                    if (seq != mSearchSeq) return
                                    findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                                    // Stores the keyword of this reply so later pages ask for the
                                    // same query even if the text box changes.
                                    mNextBatchKey = keyword
                                    // A missing category or result list counts as no results.
                                    val events = info.searchCategories?.roomEvents?.results
                                            ?: emptyList()
                                    mNextBatchId = info.searchCategories?.roomEvents?.nextBatch
                                    // More pages are allowed only while the server returns a
                                    // nextBatch token.
                                    mEndlessScroll.setHasMoreData(mNextBatchId != null)
                                    when {
                                        // An empty first page shows the no-result message;
                                        // otherwise refresh replaces the adapter contents with
                                        // this keyword's results.
                                        events.isEmpty() -> emptyResults(keyword)
                                        else -> {
                                            mStatusManager.showSuccessLayout()
                                            mAdapter.refresh(events, keyword)
                                        }
                                    }
                                }
                            })
        }
    }

    //加载更多
    private fun loadMore() {
        // Captures key, token and sequence now, so a page that arrives after a new getResult is
        // dropped even though it asked for the older keyword.
        val key = mNextBatchKey ?: return
        val batch = mNextBatchId
        val seq = mSearchSeq
        findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
        ServiceFactory.getInstance().sessionManager.currentSession
                ?.advanceSearchMedias(
                        key,
                        mRoomId, "", batch,
                        object : ApiCallback<AdvanceSearchResponse> {
                            override fun onMatrixError(e: MatrixError?) {
                                onError(error = e.toString())
                            }

                            override fun onNetworkError(e: Exception) {
                                onError(e = e)
                            }

                            override fun onUnexpectedError(e: Exception) {
                                onError(e = e)
                            }

                            override fun onSuccess(info: AdvanceSearchResponse) {
                                // A page of an older search must not join the current results.
                                if (seq != mSearchSeq) return
                                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                                // Nothing is reassigned here; a missing roomEvents gives no
                                // results and a null token, which stops paging.
                                var data = info.searchCategories?.roomEvents
                                val results = data?.results ?: emptyList()
                                mNextBatchId = data?.nextBatch
                                mEndlessScroll.setHasMoreData(mNextBatchId != null)
                                // Pages are appended; an empty page still updates the token and
                                // the more-data flag.
                                if (results.isNotEmpty()) {
                                    mAdapter.addAll(key, results)
                                }
                            }

                        })
    }

    /**
     * An exception is logged with its stack trace in preference to the text message; with neither,
     * only the loading view is hidden.
     */
    private fun onError(e: Exception? = null, error: String? = null) {
        findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
        if (e != null) {
            Log.e(TAG, "getResult", e)
        } else if (error != null) {
            Log.e(TAG, "getResult: $error")
        }
    }

    /**
     * "none" leads to the all-types state and any other type to "onSearchUnSpecific"; the current
     * box text is searched again with the new filter before the label, hint and panel are updated.
     */
    override fun onFilterSelected(@FilterType filterType: String) {
        viewModel.filterType = filterType
        viewModel.controller.filterViewVisible.value = false
        viewModel.controller.pageState.value = if (filterType != "none") "onSearchUnSpecific"
        else "onSearchAll"
        viewModel.loadData(findViewById<ClearableEditText>(R.id.edt_search).text.toString())
        setFilterText(filterType)
        findViewById<SearchFiltersView>(R.id.search_filters_view).dismiss()
    }

    /**
     * Called from the fragment's entry points; unlike onFilterSelected it also hides the filter
     * entry and leaves the panel alone.
     */
    override fun onSearchSpecific(filterType: String) {
        viewModel.filterType = filterType
        viewModel.controller.pageState.value = "onSearchSpecific"
        viewModel.controller.filterEnterVisible.value = false
        viewModel.loadData(findViewById<ClearableEditText>(R.id.edt_search).text.toString())
        setFilterText(filterType)
    }

    /**
     * Gives the fragment the room id through its event listener.
     */
    override fun getRoomId(): String? = mRoomId

    /**
     * Home acts like back, and the method returns true for every item, so it consumes all menu
     * selections.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    override fun onBackPressed() {
        // A screen opened with a filter extra always closes on back, whatever the page state.
        val filterType = intent.getStringExtra(EXTRA_SPECIFIC_TYPE)
        if (filterType != null && filterType.isNotEmpty()) {
            //跳转起来的，则直接返回
            finish()
            return
        } else {
            when (viewModel.controller.pageState.value) {
                "onSearchAll" -> {
                    finish()
                    return
                }
                "onSearchSpecific" -> {
                    viewModel.filterType = "none"
                    viewModel.controller.resultList.value?.let {
                        (it as ArrayList).clear()
                    }
                    viewModel.controller.resultList.value = viewModel.controller.resultList.value
                    viewModel.controller.pageState.value = "onEnter"
                    setFilterText("none")
                    viewModel.controller.isEmpty.value = false
                    return
                }
                "onSearchUnSpecific" -> {
                    viewModel.filterType = "none"
                    viewModel.controller.pageState.value = "onSearchAll"
                    setFilterText("none")
                    viewModel.redisplayAllResults()
                    return
                }
                "onEnter" -> {
                    finish()
                    return
                }
            }
            // Reached only for a null or unknown page state.
            finish()
        }
    }

    private fun setFilterText(type: String) {
        // Maps each filter type to its label; an unknown type gives an empty label, so the hint is
        // built around an empty string.
        val str = when (type) {
            "none" -> getString(R.string.all)
            "date" -> getString(R.string.fino_message_search_date)
            "media" -> getString(R.string.fc_image_and_video)
            "members" -> getString(R.string.fino_message_search_group_member)
            "file" -> getString(R.string.fino_message_search_file)
            "url" -> getString(R.string.fino_message_search_link)
            else -> ""
        }
        // "none" uses the plain search hint; every other type puts its label into the filtered
        // hint.
        viewModel.controller.searchHint.value = when (type) {
            "none" -> getString(R.string.search)
            else -> getString(R.string.search_with_filter, str)
        }
        viewModel.controller.filterText.value = str
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any text search still pending on the current session when the screen is
        // destroyed.
        ServiceFactory.getInstance().sessionManager.currentSession?.cancelSearchMessagesByText()
    }

}
