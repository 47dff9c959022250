/*
 * Shows the message-search filter grid, passes the user's choice to an outer listener, and
 * animates its height to show or hide. Construction inflates the layout into a three-column grid.
 * setFilterListener then swaps in an adapter bound to the listener's room id, and initData fills
 * it with filters from SearchService for a direct or group room. Taps in the adapter come back
 * through onFilterSelected and are forwarded, while the "all" text sends "none". show and dismiss
 * share dismissAnimator, so a show can cancel a collapse that is still running.
 */
package com.syvonix.finochatmessage.search.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.adapter.SearchFiltersAdapter
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.model.SearchFilter
import com.syvonix.finochatmessage.search.tools.SearchService
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.data.RoomState

/**
 * 消息搜索筛选view
 */
@SuppressLint("CheckResult")
class SearchFiltersView : RelativeLayout, SearchFiltersAdapter.FilterListener {

    companion object {
        /**
         * Length of both the expand and the collapse animation, in milliseconds.
         */
        private const val ANIMATION_DURATION = 150
        private const val TAG = "SearchFiltersView"
    }

    private val service = SearchService(context)
    /**
     * Only stored here, but its initialized state tells setFilterListener whether initData has
     * already run.
     */
    private lateinit var mRoomState: RoomState
    private var mIsDirect = false
    private lateinit var adapter: SearchFiltersAdapter
    private var listener: FilterListener? = null
    private var dismissAnimator: ValueAnimator? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init()
    }

    interface FilterListener {
        fun onFilterSelected(@FilterType filterType: String)

        fun getRoomId(): String?
    }

    fun setFilterListener(listener: FilterListener) {
        this.listener = listener
        // The new adapter starts empty, so if initData ran first, its filters must be loaded again
        // on the next line.
        adapter = SearchFiltersAdapter(context, listener.getRoomId())
        adapter.setFilterListener(this)
        findViewById<RecyclerView>(R.id.rv_filters).adapter = adapter
        if (::mRoomState.isInitialized) adapter.setData(getFilters())
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        val view = View.inflate(context, R.layout.finochatmessage_view_search_filters, this)
        val rvFilters = view.findViewById<RecyclerView>(R.id.rv_filters)
        // This runs during construction, before setFilterListener can be called, so listener is
        // still null and the adapter receives a null room id; setFilterListener rebuilds it.
        adapter = SearchFiltersAdapter(context, listener?.getRoomId())
        adapter.setFilterListener(this)
        rvFilters.apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@SearchFiltersView.adapter
        }

        view.findViewById<TextView>(R.id.tv_all).apply {
            // throttleFirst passes the first click and drops any further clicks for one second
            // after it.
            RxView.clicks(this)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                listener?.onFilterSelected("none")
            }
        }
    }

    fun initData(isDirect: Boolean, roomState: RoomState) {
        mIsDirect = isDirect
        mRoomState = roomState
        adapter.setData(getFilters())
    }

    private fun getFilters(): List<SearchFilter> =
            service.getSearchFilters(mIsDirect)

    override fun onFilterSelected(@FilterType filterType: String) {
        listener?.onFilterSelected(filterType)
    }

    fun show() {
        // An already visible view is left alone unless it is collapsing, so repeated calls do
        // not restart the expand animation.
        if (this.visibility == VISIBLE && dismissAnimator?.isRunning != true) return
        // measure(0, 0) passes unspecified specs, so measuredHeight is the content's natural
        // height, which is the expand target. For example, with a natural height of 300 the height
        // runs linearly from 0 to 300 over 150 ms.
        post {
            // Cancelling also fires the collapse's onAnimationEnd, which sets GONE, so VISIBLE has
            // to be set after this call.
            dismissAnimator?.cancel()
            this.visibility = VISIBLE
            measure(0, 0)
            createAnimator(0, measuredHeight).apply {
                duration = ANIMATION_DURATION.toLong()
                interpolator = LinearInterpolator()
                start()
            }
        }
    }

    fun dismiss() {
        // Starting from the current height lets a collapse pick up from a half-expanded state
        // without a jump.
        dismissAnimator = createAnimator(this.height, 0).apply {
            duration = ANIMATION_DURATION.toLong()
            interpolator = LinearInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The view stays visible during the collapse and is hidden only once its
                    // height reaches 0.
                    visibility = GONE
                }
            })
            start()
        }
    }

    /**
     * Each frame writes the animated value into the height and reassigns layoutParams to trigger a
     * relayout. The parent must give this view RelativeLayout params, or the cast fails.
     */
    private fun createAnimator(from: Int, to: Int): ValueAnimator =
            ValueAnimator.ofInt(from, to).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    val layoutParams = this@SearchFiltersView.layoutParams as LayoutParams
                    layoutParams.height = value
                    this@SearchFiltersView.layoutParams = layoutParams
                }
            }
}
