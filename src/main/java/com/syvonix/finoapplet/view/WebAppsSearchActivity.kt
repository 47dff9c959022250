/*
 * A search screen for web apps. Typing runs a live search into a "temp" panel, and the keyboard's
 * search action runs a submitted search into a "final" panel and records the query in history. An
 * empty field shows the history panel instead. Each branch of the editor handlers makes exactly
 * one of the three panels visible. The activity only observes LiveData lists from
 * WebAppSearchViewModel and hands them to list adapters. Every row binding reads
 * viewModel.mSearchText to highlight the typed text, so that field must be set before a search
 * runs.
 */
package com.syvonix.finoapplet.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.tool.toForegroundColorSpanString
import com.syvonix.finoapplet.viewmodel.WebAppSearchViewModel
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.utils.Utils
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.setActionBar
import com.jakewharton.rxbinding2.widget.textChanges
import kotlinx.android.synthetic.main.fino_applet_activity_web_apps_search.*
import kotlinx.android.synthetic.main.fino_applet_item_applet_search_result.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_fuzzy_applet.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_fuzzy_string.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_history.view.*

class WebAppsSearchActivity : BaseActivity() {

    // Lazy, so the ViewModel is fetched on first use, after the activity exists.
    // ViewModelProviders scopes it to this activity, so it outlives configuration changes.
    private val viewModel: WebAppSearchViewModel by lazy { ViewModelProviders.of(this).get(WebAppSearchViewModel::class.java) }

    @SuppressLint("CheckResult")
    private fun initEdtSearch() {
        // RxBinding's textChanges also emits the current text on subscribe, so an empty field
        // shows the history panel straight away.
        edt_search.textChanges()
                .subscribe {
                    // Stored before searching so that rows bound from the new results highlight
                    // the latest input, not the previous one.
                    viewModel.mSearchText = it.toString()
                    // Clearing the field returns to history and starts no search.
                    if (it.isEmpty()) {
                        ll_history.visibility = View.VISIBLE
                        rl_temp_search_result.visibility = View.INVISIBLE
                        rl_final_search_result.visibility = View.INVISIBLE
                        edt_search.setClearIconEnable(true)
                    } else {
                        ll_history.visibility = View.INVISIBLE
                        rl_temp_search_result.visibility = View.VISIBLE
                        rl_final_search_result.visibility = View.INVISIBLE
                        edt_search.setClearIconEnable(true)
                        // The typing path passes true and the submit path passes false. Each
                        // keystroke starts another search.
                        viewModel.search(true, it.toString())
                    }
                }
        // Pressing the keyboard's search key submits the query.
        edt_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val searchText = edt_search.text?.toString()
                // Blank input such as "   " is ignored: panels stay as they are and nothing is
                // added to history.
                if (searchText != null && searchText.isNotBlank()) {
                    ll_history.visibility = View.INVISIBLE
                    rl_temp_search_result.visibility = View.INVISIBLE
                    rl_final_search_result.visibility = View.VISIBLE
                    // The clear icon is disabled only while final results are shown. Typing again
                    // re-enables it in the text handler.
                    edt_search.setClearIconEnable(false)
                    // History is recorded before the search starts, so a submitted query is saved
                    // even if the search returns nothing.
                    viewModel.addSearchHistory(searchText)
                    viewModel.search(false, searchText)
                }
            }
            // Returning false leaves the action unconsumed, so the default IME handling still
            // runs.
            return@setOnEditorActionListener false
        }
        edt_search.requestFocus()
    }

    // The empty message depends only on the view model's flag, not on the result lists seen here.
    private fun initEmptyView() {
        observe(viewModel.mEmptyVisible) {
            tv_empty.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    // Builds two sections, "my" web apps and all web apps. Each section's LiveData is observed
    // twice: once to hide the section when its list is empty and once to fill the adapter.
    private fun initFinalSearchResult() {
        observe(viewModel.mMyWebAppsFinalSearchResultLiveData) {
            ll_my_web_apps_final_search_result.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        // margin = 0 gives full-width dividers, unlike the default used in the history and temp
        // lists.
        rv_my_web_apps_final_search_result.addItemDecoration(dividerItemDecoration(rv_my_web_apps_final_search_result.context, margin = 0))
        val adapter = BaseListAdapter(DiffItemCallback<FinStoreApp>())
        adapter.item(R.layout.fino_applet_item_applet_search_result,
                { BaseAdapter.ViewHolder(it) },
                { data, _ ->
                    itemView.apply {
                        Glide.with(search_result_applet_icon)
                                .load(data.logo ?: "")
                                .apply(ImageOptions.chatPreviewOptions)
                                .into(search_result_applet_icon)
                        // The highlight uses mSearchText at bind time, so rows rebound later
                        // follow whatever text is current then.
                        search_result_applet_name.text = data.name.toForegroundColorSpanString(viewModel.mSearchText, attrColor(R.attr.TP_color_normal))
                        search_result_applet_tag.text = data.appClass
                        search_result_applet_description.text = data.coreDescription
                    }
                },
                onClick = { data, _ ->
                    WebViewActivity.start(this@WebAppsSearchActivity, data.customData?.homepage
                            ?: "", webApp = gson.toJson(data))
                })
        // Empty results are not submitted, so the adapter keeps its old rows while the observer
        // above hides the section. A new ArrayList is passed rather than the observed list itself.
        observe(viewModel.mMyWebAppsFinalSearchResultLiveData) {
            if (it.isNotEmpty()) {
                adapter.submitList(ArrayList(it))
            }
        }
        rv_my_web_apps_final_search_result.adapter = adapter

        // Same pattern for the all-apps section, with its own adapter.
        observe(viewModel.mAllWebAppsFinalSearchResultLiveData) {
            ll_all_web_apps_final_search_result.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        rv_all_web_apps_final_search_result.addItemDecoration(dividerItemDecoration(rv_all_web_apps_final_search_result.context, margin = 0))
        val adapter2 = BaseListAdapter(DiffItemCallback<FinStoreApp>())
        adapter2.item(R.layout.fino_applet_item_applet_search_result,
                { BaseAdapter.ViewHolder(it) },
                { data, _ ->
                    itemView.apply {
                        Glide.with(search_result_applet_icon)
                                .load(data.logo ?: "")
                                .apply(ImageOptions.chatPreviewOptions)
                                .into(search_result_applet_icon)
                        search_result_applet_name.text = data.name.toForegroundColorSpanString(viewModel.mSearchText, attrColor(R.attr.TP_color_normal))
                        search_result_applet_tag.text = data.appClass
                        search_result_applet_description.text = data.coreDescription
                    }
                },
                onClick = { data, _ ->
                    WebViewActivity.start(this@WebAppsSearchActivity, data.customData?.homepage
                            ?: "", webApp = gson.toJson(data))
                })
        // Same empty-list skip as the first section.
        observe(viewModel.mAllWebAppsFinalSearchResultLiveData) {
            if (it.isNotEmpty()) {
                adapter2.submitList(ArrayList(it))
            }
        }
        rv_all_web_apps_final_search_result.adapter = adapter2
    }

    // Shows past queries. Clicking one re-submits it, and each row's close button deletes that
    // single entry.
    private fun initSearchHistory() {
        rv_history.addItemDecoration(dividerItemDecoration(rv_history.context))
        val adapter = BaseListAdapter(DiffItemCallback<String>())
        // A row click sets the text, moves the caret to the end and fires the search action. The
        // text change first switches to the temp panel and starts a live search, then the action
        // switches to the final panel, runs a final search and re-adds the query to history.
        adapter.item(R.layout.fino_applet_item_search_history,
                { BaseAdapter.ViewHolder(it) },
                { data, _ ->
                    itemView.apply {
                        name.text = data
                        close.setOnClickListener {
                            viewModel.removeSearchHistory(data)
                        }
                    }
                },
                onClick = { data, _ ->
                    edt_search.setText(data)
                    edt_search.setSelection(edt_search.length())
                    edt_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                })
        // Every list is submitted, including an empty one, so removing or clearing history empties
        // the list at once.
        observe(viewModel.mSearchHistoryLiveData) {
            adapter.submitList(it)
        }
        rv_history.adapter = adapter
        tv_clear_history.setOnClickListener {
            viewModel.clearSearchHistory()
        }
        // Loading runs after the observer is registered, so the loaded history reaches the
        // adapter.
        viewModel.loadSearchHistory()
    }

    // Fills the temp panel shown while typing, with the same two sections as the final panel.
    private fun initTempSearchResult() {
        observe(viewModel.mMyWebAppsTempSearchResultLiveData) {
            ll_my_web_apps_temp_search_result.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        rv_my_web_apps_temp_search_result.addItemDecoration(dividerItemDecoration(rv_my_web_apps_temp_search_result.context))
        val adapter = BaseListAdapter(DiffItemCallback<FinStoreApp>())
        // "My" app rows show icon and highlighted name, and a click opens the app's homepage in
        // the web view with the app serialized to JSON. A missing homepage becomes "".
        adapter.item(R.layout.fino_applet_item_search_fuzzy_applet,
                { BaseAdapter.ViewHolder(it) },
                { data, _ ->
                    itemView.apply {
                        Glide.with(search_fuzzy_applet_icon)
                                .load(data.logo ?: "")
                                .apply(ImageOptions.chatPreviewOptions)
                                .into(search_fuzzy_applet_icon)
                        search_fuzzy_applet_name.text = data.name.toForegroundColorSpanString(viewModel.mSearchText, attrColor(R.attr.TP_color_normal))
                    }
                },
                onClick = { data, _ ->
                    WebViewActivity.start(this@WebAppsSearchActivity, data.customData?.homepage
                            ?: "", webApp = gson.toJson(data))
                })
        observe(viewModel.mMyWebAppsTempSearchResultLiveData) {
            // Unlike the final lists, empty temp results are submitted, so stale rows are cleared.
            adapter.submitList(it)
        }
        rv_my_web_apps_temp_search_result.adapter = adapter

        observe(viewModel.mAllWebAppsTempSearchResultLiveData) {
            ll_all_web_apps_temp_search_result.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        rv_all_web_apps_temp_search_result.addItemDecoration(dividerItemDecoration(rv_all_web_apps_temp_search_result.context))
        val adapter2 = BaseListAdapter(DiffItemCallback<FinStoreApp>())
        // All-apps temp rows show only the plain name. A click submits that name as a final search
        // instead of opening the app.
        adapter2.item(R.layout.fino_applet_item_search_fuzzy_string,
                { BaseAdapter.ViewHolder(it) },
                { data, _ ->
                    itemView.apply {
                        search_fuzzy_string_name.text = data.name
                    }
                },
                onClick = { data, _ ->
                    edt_search.setText(data.name)
                    edt_search.setSelection(edt_search.length())
                    edt_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                })
        observe(viewModel.mAllWebAppsTempSearchResultLiveData) {
            adapter2.submitList(it)
        }
        rv_all_web_apps_temp_search_result.adapter = adapter2
    }

    // Hides the soft keyboard when a touch starts outside the search field
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN gets extra handling.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A tap outside the search field hides the keyboard. The event is still dispatched
                // normally, so the tapped view receives it.
                if (Utils.isEventOutSideView(edt_search, event)) {
                    hideSoftInput()
                }
                return super.dispatchTouchEvent(event)
            }
            else -> {
                // Other actions go straight to the window and fall back to onTouchEvent when
                // unconsumed, which matches the default Activity dispatch for non-down events.
                return if (window.superDispatchTouchEvent(event))
                    true
                else
                    onTouchEvent(event)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the init methods, since they reach views through synthetic properties.
        setContentView(R.layout.fino_applet_activity_web_apps_search)
        setActionBar(R.id.toolbar) {
            setDisplayHomeAsUpEnabled(true)
        }
        // The editor is wired first, so its initial text emission sets panel visibility before the
        // lists are set up. The order of the other init calls only decides which observers
        // register first.
        initEdtSearch()
        initSearchHistory()
        initTempSearchResult()
        initFinalSearchResult()
        initEmptyView()
    }
}
