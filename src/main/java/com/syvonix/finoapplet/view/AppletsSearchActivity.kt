/*
 * Runs the applet search screen. Typing runs a search with the flag true and shows the temporary
 * result panel. The keyboard's search action saves the text to history and runs a search with the
 * flag false, shown in the final panel. Every list, section header and the empty view observes a
 * field of AppletSearchViewModel, so the activity only forwards input and toggles panels. The view
 * model's mEdtText holds the latest text, which the row binders read when they build each name's
 * span. onCreate sets up all observers before it asks the view model to load history.
 */
package com.syvonix.finoapplet.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProviders
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.rest.logoUrl
import com.syvonix.finoapplet.tool.toForegroundColorSpanString
import com.syvonix.finoapplet.viewmodel.AppletSearchViewModel
import com.syvonix.finochat.components.recyclerview.BaseAdapter.ViewHolder
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.baseAdapter
import com.syvonix.finochat.components.recyclerview.baseListAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.utils.Utils
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.setActionBar
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.widget.RxTextView
import kotlinx.android.synthetic.main.fino_applet_activity_applets_search.*
import kotlinx.android.synthetic.main.fino_applet_item_applet_search_result.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_fuzzy_applet.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_fuzzy_string.view.*
import kotlinx.android.synthetic.main.fino_applet_item_search_history.view.*

class AppletsSearchActivity : BaseActivity() {


    // Created on first use. ViewModelProviders scopes it to this activity, so the same instance is
    // returned across configuration changes.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(AppletSearchViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fino_applet_activity_applets_search)
        setActionBar(R.id.toolbar) { setDisplayHomeAsUpEnabled(true) }
        initEdtSearch()
        initSearchHistory()
        initTempSearchResult()
        initFinalSearchResult()
        initEmptyView()
        // Called last, after initSearchHistory has attached its observer to mSearchHistory.
        viewModel.loadSearchHistory()
    }

    // The Disposable returned by subscribe is not stored, which is what CheckResult would
    // otherwise flag.
    @SuppressLint("CheckResult")
    private fun initEdtSearch() {
        // Text changes drive the fuzzy search; the IME search action runs the full search
        RxTextView.textChanges(edt_search)
            .subscribe {
                // Stored before any search starts, so rows bound later build their name spans from
                // this text.
                viewModel.mEdtText = it.toString()
                // RxTextView.textChanges also emits the current text when subscribed, so with an
                // empty field the history panel is shown at start. Each branch leaves exactly one
                // of the three panels visible.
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
                    // The flag is true here and false in the search action below, matching the
                    // temporary and final panels.
                    viewModel.search(true, it.toString())
                }
            }

        edt_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Blank or whitespace-only text is neither saved to history nor searched, and the
                // panels stay as they were.
                if (!edt_search.text.isNullOrBlank()) {
                    ll_history.visibility = View.INVISIBLE
                    rl_temp_search_result.visibility = View.INVISIBLE
                    rl_final_search_result.visibility = View.VISIBLE
                    // The clear icon is turned off only in the final-result state and turned back
                    // on by the next text change.
                    edt_search.setClearIconEnable(false)
                    val searchText = edt_search.text.toString()
                    // The text is added to history before the search runs.
                    viewModel.addSearchHistory(searchText)
                    viewModel.search(false, searchText)
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
        // Focuses the field when the screen opens.
        edt_search.requestFocus()
    }


    // A press that starts outside the search field hides the keyboard. Every event is still
    // dispatched normally.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (Utils.isEventOutSideView(edt_search, event)) {
                hideSoftInput()
            }
            // ACTION_DOWN goes through the activity's normal dispatch. Other actions repeat the
            // same window-then-onTouchEvent path directly.
            return super.dispatchTouchEvent(event)
        }

        if (window.superDispatchTouchEvent(event)) {
            return true
        }

        return onTouchEvent(event)
    }

    private fun initSearchHistory() {
        rv_history.apply {
            addItemDecoration(context.dividerItemDecoration())
            adapter = baseAdapter<String> {
                // A row shows one history entry, and its close button removes that entry. Tapping
                // the row puts the entry in the field, moves the cursor to the end and fires the
                // search action. setText first triggers the text listener (temporary panel plus
                // search), and the action then switches to the final panel and re-adds the entry
                // to history.
                item(R.layout.fino_applet_item_search_history, ::ViewHolder, { data, _ ->
                    itemView.name.text = data
                    itemView.close.setOnClickListener {
                        viewModel.removeSearchHistory(data)
                    }
                }, onClick = { data, _ ->
                    edt_search.setText(data)
                    edt_search.setSelection(edt_search.length())
                    edt_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                })
                // Replaces the whole list each time history changes.
                observe(viewModel.mSearchHistory) { history ->
                    setData(history)
                }
            }
        }

        tv_clear.setOnClickListener {
            // Empties the history through the view model. The list updates through the observer
            // above.
            viewModel.clearSearchHistory()
        }
    }


    private fun initTempSearchResult() {
        ll_used_applets_temp_search_result.apply {
            // The section header for used applets is hidden while its result list is empty.
            observe(viewModel.mUsedAppletsTempSearchResult) {
                visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
        rv_used_applets_temp_search_result.apply {
            addItemDecoration(context.dividerItemDecoration())
            adapter = baseAdapter<Applet> {
                // Fuzzy rows for used applets show the logo and the name span built from mEdtText
                // and the theme color TP_color_normal. A tap launches the applet by its appId.
                item(R.layout.fino_applet_item_search_fuzzy_applet, ::ViewHolder, { data, _ ->
                    Glide.with(itemView.search_fuzzy_applet_icon).load(data.logoUrl)
                        .apply(ImageOptions.chatPreviewOptions).into(itemView.search_fuzzy_applet_icon)
                    itemView.search_fuzzy_applet_name.text =
                        data.name.toForegroundColorSpanString(
                            viewModel.mEdtText,
                            attrColor(R.attr.TP_color_normal)
                        )
                }, onClick = { data, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(this@apply.context, data.appId)
                })
                // The same LiveData drives both the header visibility above and this list's data.
                observe(viewModel.mUsedAppletsTempSearchResult) {
                    setData(it)
                }
            }
        }

        ll_all_applets_temp_search_result.apply {
            observe(viewModel.mAllAppletsTempSearchResult) {
                visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
        rv_all_applets_temp_search_result.apply {
            addItemDecoration(context.dividerItemDecoration())
            adapter = baseAdapter<Applet> {
                // Rows for all applets show only the plain name. A tap does not open the applet:
                // it puts the name in the field and runs the search action, like a history row
                // does.
                item(R.layout.fino_applet_item_search_fuzzy_string, ::ViewHolder, { data, _ ->
                    itemView.search_fuzzy_string_name.text = data.name
                }, onClick = { data, _ ->
                    edt_search.setText(data.name)
                    edt_search.setSelection(edt_search.length())
                    edt_search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                })
                observe(viewModel.mAllAppletsTempSearchResult) {
                    setData(it)
                }
            }
        }
    }

    // The final panel uses diffing list adapters, and its dividers start at the left edge
    // (paddingLeft = 0).
    private fun initFinalSearchResult() {
        ll_used_applets_final_search_result.apply {
            observe(viewModel.mUsedAppletsFinalSearchResult) {
                visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
        rv_used_applets_final_search_result.apply {
            addItemDecoration(context.dividerItemDecoration(paddingLeft = 0))
            // Items are compared with DiffItemCallback, so only changed rows rebind.
            adapter = baseListAdapter<Applet>(DiffItemCallback()) {
                item(R.layout.fino_applet_item_applet_search_result, ::ViewHolder, { data, _ ->
                    Glide.with(itemView.search_result_applet_icon).load(data.logoUrl)
                        .apply(ImageOptions.chatPreviewOptions).into(itemView.search_result_applet_icon)
                    itemView.search_result_applet_name.text =
                        data.name.toForegroundColorSpanString(
                            viewModel.mEdtText,
                            attrColor(R.attr.TP_color_normal)
                        )
                    // The tag is set to an empty string on every bind, so a recycled row never
                    // keeps earlier tag text.
                    itemView.search_result_applet_tag.text = ""
                    itemView.search_result_applet_description.text = data.desc
                }, onClick = { data, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(this@apply.context, data.appId)
                })
                observe(viewModel.mUsedAppletsFinalSearchResult) {
                    if (it.isNotEmpty()) {
                        submitList(ArrayList(it))
                    }
                }
            }
        }

        ll_all_applets_final_search_result.apply {
            observe(viewModel.mAllAppletsFinalSearchResult) {
                visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
        // Same setup as the used-applets list, fed by mAllAppletsFinalSearchResult.
        rv_all_applets_final_search_result.apply {
            addItemDecoration(context.dividerItemDecoration(paddingLeft = 0))
            adapter = baseListAdapter<Applet>(DiffItemCallback()) {
                item(R.layout.fino_applet_item_applet_search_result, ::ViewHolder, { data, _ ->
                    Glide.with(itemView.search_result_applet_icon).load(data.logoUrl)
                        .apply(ImageOptions.chatPreviewOptions).into(itemView.search_result_applet_icon)
                    itemView.search_result_applet_name.text =
                        data.name.toForegroundColorSpanString(
                            viewModel.mEdtText,
                            attrColor(R.attr.TP_color_normal)
                        )
                    itemView.search_result_applet_tag.text = ""
                    itemView.search_result_applet_description.text = data.desc
                }, onClick = { data, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(this@apply.context, data.appId)
                })
                observe(viewModel.mAllAppletsFinalSearchResult) {
                    // Same rule as above: empty results leave old items in place, and only the
                    // header is hidden.
                    if (it.isNotEmpty()) {
                        submitList(ArrayList(it))
                    }
                }
            }
        }
    }

    private fun initEmptyView() {
        tv_empty.apply {
            // The empty view is shown or removed from layout purely by the view model's flag. This
            // method never checks the result lists itself.
            observe(viewModel.mIsEmptyViewVisible) {
                if (it) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
        }
    }

}
