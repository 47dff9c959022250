/*
 * Shows a room search screen: a four-column grid of filters and a paged result list, both fed by
 * LiveData from a view model taken from the host SearchActivity. observe() copies view model state
 * into the views. A new result list resets paging and stores the filter type as the batch key.
 * Keyword and onLoadMore emissions then overwrite the key and the next-batch token. When the
 * scroll listener fires, loadMore() requests the next page from the current session and appends
 * it, and filter taps are passed on to a registered EventListener.
 */
package com.syvonix.finochatmessage.search.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.adapter.SearchAdapter
import com.syvonix.finochatmessage.search.adapter.SearchFiltersAdapter
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.viewmodel.SearchViewModel

import kotlinx.android.synthetic.main.fc_fragment_room_detail_search.*

import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse

class SearchFragment : BaseFragment(), SearchFiltersAdapter.FilterListener {

    companion object {

        private const val TAG = "SearchFragment"

        /**
         * Stores roomId under "RoomId" so onActivityCreated can read it back for the filter
         * adapter; a null roomId is stored as null.
         */
        fun newInstance(roomId: String?): SearchFragment {
            return SearchFragment().apply {
                arguments = Bundle().apply { putString("RoomId", roomId) }
            }
        }
    }

    /**
     * Sent as the first argument of advanceSearchMedias, and loadMore does nothing while it is
     * null; set from the filter type when results arrive and from keyword emissions.
     */
    private var mNextBatchKey: String? = null
    /**
     * Pagination token for the next page, replaced after every loaded page and by onLoadMore
     * emissions.
     */
    private var mNextBatchId: String? = null
    /**
     * Resolved on first access without synchronisation; throws TypeCastException when the fragment
     * has no activity, and a host that is not SearchActivity fails the cast.
     */
    private val viewModel: SearchViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getActivity()?.let {
            (it as SearchActivity).obtainViewModel()
        } ?: throw TypeCastException("null cannot be cast to non-null type com.syvonix.finochatmessage.search.view.SearchActivity")
    }
    private lateinit var mEndlessScroll: EndlessRecyclerViewScrollListener
    private lateinit var filtersAdapter: SearchFiltersAdapter
    private lateinit var searchAdapter: SearchAdapter
    private var listener: EventListener? = null

    /**
     * observe() runs after the adapters and scroll listener are assigned, because its callbacks
     * use all three lateinit fields.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.also {
            val roomId = arguments?.getString("RoomId")

            filtersAdapter = SearchFiltersAdapter(it, roomId).apply { setFilterListener(this@SearchFragment) }
            rv_filters.layoutManager = GridLayoutManager(this@SearchFragment.context, 4)
            rv_filters.adapter = filtersAdapter

            searchAdapter = SearchAdapter(it).apply { setHasStableIds(true) }
            rv_search_result.layoutManager = LinearLayoutManager(it)
            rv_search_result.adapter = searchAdapter
            rv_search_result.setWillNotDraw(false)
            mEndlessScroll =
                    EndlessRecyclerViewScrollListener(rv_search_result.layoutManager!!, { _, _, _ -> loadMore() }, 6)
            rv_search_result.addOnScrollListener(mEndlessScroll)
        }

        observe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_room_detail_search, container, false)
    }

    override fun onFilterSelected(@FilterType filterType: String) {
        listener?.onSearchSpecific(filterType)
    }

    fun setEventListener(l: EventListener) {
        listener = l
    }

    private fun loadMore() {
        if (mNextBatchKey != null) {
            // Posts the visibility change to the UI thread before the request starts.
            activity?.runOnUiThread {
                loadingView.visibility = View.VISIBLE
            }
            // The non-null assertion throws if no session is active.
            ServiceFactory.getInstance().sessionManager.currentSession!!.advanceSearchMedias(
                mNextBatchKey,
                viewModel.mRoomId,
                viewModel.filterType,
                mNextBatchId,
                object : ApiCallback<AdvanceSearchResponse> {
                    override fun onSuccess(info: AdvanceSearchResponse) {
                        loadingView?.visibility = View.GONE
                        // A missing category or event list becomes an empty list, so an empty page
                        // still updates paging but appends nothing.
                        val results = info.searchCategories?.roomEvents?.results ?: ArrayList()
                        mNextBatchId = info.searchCategories?.roomEvents?.nextBatch
                        // A null nextBatch tells the scroll listener there is no more data.
                        mEndlessScroll.setHasMoreData(mNextBatchId != null)
                        if (results.isNotEmpty()) {
                            searchAdapter.moreData(results)
                        }
                    }

                    // All three failure paths hide the loader and log the error, and they leave
                    // the key and token unchanged.
                    override fun onUnexpectedError(e: java.lang.Exception) {
                        onError(e)
                    }

                    override fun onNetworkError(e: java.lang.Exception) {
                        onError(e)
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        // A null MatrixError is logged as the text "null".
                        onError(error = e.toString())
                    }
                })
        }
    }

    private fun observe() {
        viewModel.controller.apply {
            observe(pageState) {
                // The filter bar is visible only while pageState equals "onEnter".
                rl_filters.visibility = if (it == "onEnter") View.VISIBLE else View.GONE
            }
            observe(isEmpty) {
                // The empty view appears only when isEmpty is true and isLoading is exactly false.
                // The isLoading observer below applies the same test, so both agree whichever
                // fires last.
                rl_empty.visibility = if (it == true && isLoading.value == false) View.VISIBLE else View.GONE
            }
            observe(isLoading) {
                loadingView.visibility = if (it == true) View.VISIBLE else View.GONE
                rl_empty.visibility = if (isEmpty.value == true && it == false) View.VISIBLE else View.GONE
            }
            observe(emptyHint) {
                tv_empty.text = it
            }
            observe(resultList) {
                // A fresh result list restarts paging: the key becomes the filter type, the scroll
                // state resets and the adapter data is replaced.
                mNextBatchKey = viewModel.filterType
                mEndlessScroll.resetState()
                searchAdapter.setData(it, viewModel.filterType)
            }
            observe(searchFilters) {
                filtersAdapter.setData(it)
            }
            observe(onLoadMore) {
                mNextBatchId = it
                // A null or empty token both stop further loading, while onSuccess checks only for
                // null.
                mEndlessScroll.setHasMoreData(it?.isNotEmpty() == true)
            }
            observe(keyword) {
                // Overwrites the key set from filterType, so the order of emissions decides which
                // key loadMore sends.
                mNextBatchKey = it
            }
        }
    }

    /**
     * When both arguments are given, only the exception is logged; with neither, the loader is
     * just hidden.
     */
    private fun onError(e: java.lang.Exception? = null, error: String? = null) {
        loadingView?.visibility = View.GONE
        if (e != null) {
            Log.e(TAG, "getResult", e)
        } else if (error != null) {
            Log.e(TAG, "getResult: $error")
        }
    }

    /**
     * Receives the filter chosen in the grid via onFilterSelected.
     */
    interface EventListener {

        fun onSearchSpecific(@FilterType filterType: String)

    }

}
