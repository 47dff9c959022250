/*
 * Shows a three-column grid of search filters read from SearchService, plus an "all" entry. Each
 * constructor runs init, which builds the views before loading data, because the data callback
 * writes into the adapter created during view setup. The host context has to implement
 * SearchActionListener, since the cast in initView throws otherwise. Clicks on the "all" entry are
 * reported through that listener as onSearchSpecific("none").
 */
package com.syvonix.finochat.finosearch.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.adapter.SearchFiltersAdapter
import com.syvonix.finochat.finosearch.callback.SearchActionListener
import com.syvonix.finochat.finosearch.tools.SearchService
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.gallarel.androidsdk.util.Log

/**
 * Suppresses the lint check because the Disposables returned by subscribe are not kept.
 */
@SuppressLint("CheckResult")
class SearchFiltersView : RelativeLayout {
    companion object {
        private const val TAG = "SearchFiltersView"
    }

    /**
     * Built from the view's context when the instance is created, before any constructor body runs
     * init.
     */
    private val service = SearchService(context)
    private lateinit var listener: SearchActionListener
    private lateinit var adapter: SearchFiltersAdapter

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        initView()
        initData()
    }

    private fun initData() {
        // Filter data reaches the adapter on the main thread, and an error is only logged.
        Observable.just(service.getSearchFilters())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.setData(it)
                }, {
                    Log.e(TAG, it.localizedMessage)
                })
    }

    private fun initView() {
        val view = View.inflate(context, R.layout.finosearch_view_search_filters, this)
        listener = context as SearchActionListener
        adapter = SearchFiltersAdapter(context)

        view.findViewById<RecyclerView>(R.id.rv_filters).apply {
            layoutManager = GridLayoutManager(this@SearchFiltersView.context, 3, LinearLayoutManager.VERTICAL, false)
            adapter = this@SearchFiltersView.adapter
        }

        // Only the first click in each one-second window is passed on, so rapid taps trigger one
        // search.
        RxView.clicks(view.findViewById<TextView>(R.id.tv_all))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    listener.onSearchSpecific("none")
                }
    }
}
