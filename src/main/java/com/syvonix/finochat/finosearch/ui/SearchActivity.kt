/*
 * Hosts the search screen, where a text field drives a SearchViewModel and one SearchFragment
 * added into the container shows the results. Typed text is debounced, while Enter submits at
 * once; both paths call loadData and log a statistics event. Child views reach the activity
 * through SearchActionListener, which sets the view model's filterType and pageState and updates
 * the hint. onBackPressed then walks pageState back one step at a time. The view model must
 * initialise from the intent in onCreate before any view is wired, otherwise the activity finishes
 * at once. Time on the page is measured from the end of onCreate to onDestroy.
 */
package com.syvonix.finochat.finosearch.ui

import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.annotation.Keep
import androidx.lifecycle.ViewModelProviders

import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.callback.SearchActionListener
import com.syvonix.finochat.finosearch.viewmodel.HashContainer
import com.syvonix.finochat.finosearch.viewmodel.SearchViewModel
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.utils.Utils
import com.syvonix.utility.utils.addFragment
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.showSoftInput
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.finosearch_activity_search.*

@Keep
class SearchActivity : BaseActivity(), SearchActionListener {

    // Created once per activity instance; it is added to R.id.container in setupViews and used by
    // onMoreClicked to switch tabs.
    private val fragment: SearchFragment = SearchFragment()

    // Set at the end of onCreate. It stays 0 when the activity finishes early, and onDestroy uses
    // that to skip the stay event.
    private var startTime: Long = 0
    private var endTime: Long = 0

    private lateinit var viewModel: SearchViewModel
    // True when the intent carried a non-blank EXTRA_SPECIFIC_TYPE; back then closes the screen
    // instead of stepping through page states.
    private var mSpecificType = false

    private fun initViewModel(): Boolean {
        viewModel = obtainViewModel()
        // Returns the view model's verdict on the launch intent, passing it a span in the theme's
        // TP_color_normal color.
        return viewModel.init(intent, ForegroundColorSpan(attrColor(R.attr.TP_color_normal)))
    }

    private fun setHintType(filterType: String) {
        val type = HashContainer.hashFromType[filterType]
        // "none" means no filter, which gives the plain hint and no back icon. Any other type
        // shows the back icon and a hint formatted with the value HashContainer.hashFromType holds
        // for that type.
        viewModel.controller.searchHint.value = if (filterType == "none") {
            backIcon.visibility = View.GONE
            getString(R.string.search)
        } else {
            backIcon.visibility = View.VISIBLE
            getString(R.string.search_with_filter, type)
        }
    }

    private fun setupViews() {
        setSupportActionBar(toolbar_search)
        btnCancel.setOnClickListener {
            finish()
        }

        addFragment(R.id.container, fragment)

        // A search runs only once 600 ms pass without further typing, and it uses the trimmed
        // text; whitespace-only input is dropped. For example, typing "ab" and then "abc" within
        // 600 ms triggers a single loadData("abc").
        onDestroyDisposer.add(RxTextView.textChanges(edt_search)
                .compose(bindToLifecycle())
                .debounce(600, TimeUnit.MILLISECONDS)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewModel.loadData(it.toString())

                    StatisticsManager.onEvent("click", "msg_search",
                            Pair("content", it.toString()))
                }))

        // Enter submits at once without waiting for the debounce, but only on key release and only
        // when the text has non-whitespace content. Unlike the debounced path, this path passes
        // the untrimmed text.
        edt_search.setOnKeyListener { _, keyCode, event ->
            val strSearch = edt_search.text.toString()
            if (!strSearch.trim().isBlank()) {
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    edt_search.postDelayed({ hideSoftInput() }, 100)
                    viewModel.loadData(edt_search.text.toString())

                    StatisticsManager.onEvent("click", "msg_search",
                            Pair("content", edt_search.text.toString()))
                }
            }

            // Returning false leaves the key event unconsumed, so the EditText still handles it
            // normally.
            return@setOnKeyListener false
        }
    }

    // On a touch-down outside edt_search the keyboard is hidden before normal dispatch. Every
    // other action goes straight to the window and then to onTouchEvent, skipping
    // Activity.dispatchTouchEvent.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (Utils.isEventOutSideView(edt_search, event)) {
                hideSoftInput()
            }

            return super.dispatchTouchEvent(event)
        }

        return window.superDispatchTouchEvent(event) || onTouchEvent(event)
    }

    fun obtainViewModel(): SearchViewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)


    override fun onBackPressed() {
        // A screen opened for one type, or a view model reporting nonTypeSearching, closes on
        // back. Otherwise back moves through pageState: a specific-type result returns to the
        // entry page, an unspecific result returns to the all-results view, and the entry page or
        // all-results page closes.
        if (mSpecificType || viewModel.nonTypeSearching) {
            finish()
        } else {
            when (viewModel.controller.pageState.value) {
                "onEnter" -> finish()
                "onSearchSpecific" -> {
                    viewModel.filterType = "none"
                    viewModel.controller.resultList.apply {
                        // Clears the list in place, then reassigns the same instance so that
                        // LiveData notifies observers of the changed contents.
                        value?.clear()
                        value = value
                    }
                    viewModel.controller.pageState.value = "onEnter"
                    setHintType("none")
                    viewModel.controller.isEmpty.value = false
                }
                "onSearchUnSpecific" -> {
                    viewModel.filterType = "none"
                    viewModel.controller.pageState.value = "onSearchAll"
                    setHintType("none")
                    viewModel.redisplayAllResults()
                }
                "onSearchAll" -> finish()
                else -> finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finosearch_activity_search)

        // When initialisation fails nothing else is wired, and startTime remains 0, so onDestroy
        // logs nothing.
        if (!initViewModel()) {
            finish()
            return
        }
        setupViews()
        observe(viewModel.controller.searchHint) {
            edt_search.apply {
                hint = it
            }
        }

        val filterType = intent.getStringExtra("EXTRA_SPECIFIC_TYPE")
        if (filterType != null && !filterType.isBlank()) {
            mSpecificType = true
        }

        edt_search.postDelayed({
            edt_search.requestFocus()
            showSoftInput(edt_search)
        }, 300)

        backIcon.setOnClickListener {
            onBackPressed()
        }

        startTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (startTime == 0L) return

        endTime = System.currentTimeMillis()
        // Duration is in milliseconds; for example, a startTime of 1000 and an endTime of 4500
        // give 3500.
        val duration = endTime - startTime
        StatisticsManager.onEvent("stay", "msg_search_page",
                Pair("startTime", startTime),
                Pair("endTime", endTime),
                Pair("duration", duration)
        )
    }

    // Only changes the fragment's selected tab; view model state is left as it is.
    override fun onMoreClicked(filterType: String) {
        fragment.setTabLayoutSelected(filterType)
    }

    // Runs the same state change as the multi-type path, reopens the keyboard and logs a
    // type-specific click. Types outside the six listed, such as "none" from the filters view, log
    // no event.
    override fun onSearchSpecific(filterType: String) {
        onSearchSpecificMultiTypes(filterType)

        showSoftInput(edt_search)

        when (filterType) {
            "message" -> StatisticsManager.onEvent("click", "msg_search_message")
            "contact" -> StatisticsManager.onEvent("click", "msg_search_contacts")
            "knowledge_base" -> StatisticsManager.onEvent("click", "msg_search_knowledge")
            "netdisk" -> StatisticsManager.onEvent("click", "msg_search_netdisk")
            "channel" -> StatisticsManager.onEvent("click", "msg_search_channel")
            "applet" -> StatisticsManager.onEvent("click", "msg_search_miniprogram")
        }
    }

    // Searches the current field text right away under the new filter, then updates the hint to
    // name that filter.
    override fun onSearchSpecificMultiTypes(filterType: String) {
        viewModel.filterType = filterType
        viewModel.controller.pageState.value = "onSearchSpecific"
        viewModel.loadData(edt_search.text.toString())
        setHintType(filterType)
    }
}
