/*
 * Builds the search screen from three views: a four-column grid of search filters, a result list,
 * and a tab strip whose tabs depend on the app's search configuration. Selecting a tab looks up
 * its title in HashContainer.hashFromChn and passes the result to the host activity as a
 * SearchActionListener, while setTabLayoutSelected maps a type back to a tab. Screen state comes
 * from observables on the view model's controller, and the empty panel's visibility depends on
 * both isEmpty and isLoading. The host activity must be a SearchActivity that also implements
 * SearchActionListener, or the casts throw.
 */
package com.syvonix.finochat.finosearch.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.adapter.SearchAdapter
import com.syvonix.finochat.finosearch.adapter.SearchFiltersAdapter
import com.syvonix.finochat.finosearch.callback.SearchActionListener
import com.syvonix.finochat.finosearch.viewmodel.HashContainer
import com.syvonix.finochat.finosearch.viewmodel.SearchViewModel
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.custom.LoadingView
import com.syvonix.finochat.services.ServiceFactory
import com.google.android.material.tabs.TabLayout

class SearchFragment : BaseFragment() {

    private lateinit var typesAdapter: SearchFiltersAdapter

    private lateinit var searchAdapter: SearchAdapter

    /**
     * The view model comes from the host activity on first access, so it can only be read once the
     * fragment is attached. NONE mode adds no locking, so it should be read from one thread.
     */
    private val viewModel: SearchViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val searchActivity = activity as SearchActivity
        searchActivity.obtainViewModel()
    }

    /**
     * Maps each tab's title text to its position, in the order the tabs are added. With contacts
     * off and messages on, the positions are all=0, messages=1, groups=2, so an index is only
     * valid for the current flags.
     */
    private val tabsIndex = HashMap<String, Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.finosearch_fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = activity!!
        typesAdapter = SearchFiltersAdapter(ctx)
        requireView().findViewById<RecyclerView>(R.id.typesSelector).layoutManager =
            GridLayoutManager(context, 4)
        requireView().findViewById<RecyclerView>(R.id.typesSelector).adapter = typesAdapter

        searchAdapter = SearchAdapter(ctx)
        searchAdapter.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(R.id.rv_search_result).layoutManager =
            LinearLayoutManager(ctx)
        requireView().findViewById<RecyclerView>(R.id.rv_search_result).adapter = searchAdapter

        val tabsChn = ArrayList<String>()
        // Falls back to the session manager's context when the fragment has none. If both are
        // null, no titles are collected and the tab strip stays empty.
        val ctxVal = context ?: ServiceFactory.getInstance().sessionManager.getContext()
        ctxVal?.getString(R.string.all)?.let {
            tabsChn.add(it)
        }

        if (ServiceFactory.getInstance().options.appConfig.search.searchContact) {
            ctxVal?.getString(R.string.fino_search_type_contact)?.let {
                tabsChn.add(it)
            }
        }
        if (ServiceFactory.getInstance().options.appConfig.search.searchMessage) {
            ctxVal?.getString(R.string.fino_search_type_messages)?.let {
                tabsChn.add(it)
            }
        }
        ctxVal?.getString(R.string.fino_search_type_groups)?.let {
            tabsChn.add(it)
        }

        if (ServiceFactory.getInstance().options.appConfig.search.searchNetdisk) {
            ctxVal?.getString(R.string.fino_search_type_netdisk)?.let {
                tabsChn.add(it)
            }
        }

        // If two titles share the same text, the later index overwrites the earlier one in
        // tabsIndex.
        tabsChn.forEachIndexed { index, value ->
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().apply { text = value }
            )
            tabsIndex[value] = index
        }

        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The lookup is by displayed text, so each tab title must match a key in
                // hashFromChn. A title with no entry does nothing.
                HashContainer.hashFromChn[tab.text]?.let {
                    (ctx as SearchActionListener).onSearchSpecificMultiTypes(
                        it
                    )
                }
            }
        })

        viewModel.controller.run {

            observe(emptyHint) { hint ->
                requireView().findViewById<TextView>(R.id.tv_empty).text = hint
            }

            observe(resultList) {
                searchAdapter.setData(it)
            }

            observe(searchFilters) {
                typesAdapter.setData(it)
            }

            // The empty panel shows only when the list is empty and loading is known to be false.
            // The isLoading observer applies the same test, so whichever value changes last
            // decides.
            observe(isEmpty) {
                requireView().findViewById<LinearLayout>(R.id.rl_empty).visibility =
                    if (it)
                        if (isLoading.value == false) View.VISIBLE else View.GONE
                    else
                        View.GONE
            }

            observe(isLoading) {
                requireView().findViewById<LoadingView>(R.id.loadingView).visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.rl_empty).visibility =
                    if (!it && isEmpty.value == true) View.VISIBLE else View.GONE
            }

            // The filter grid shows only in the "onEnter" state. "onSearchAll" reveals the tab
            // strip and sets nonTypeSearching, and nothing here hides the strip again.
            observe(pageState) {
                requireView().findViewById<LinearLayout>(R.id.typesContainer).visibility =
                    if (it == "onEnter") {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                if (it == "onSearchAll") {
                    requireView().findViewById<TabLayout>(R.id.tabLayout).visibility =
                        View.VISIBLE
                    viewModel.nonTypeSearching = true
                }
            }
        }
    }

    /**
     * Resolves the type to a title, then the title to a tab index. It returns silently if the type
     * is unknown or its tab was never added because its config flag is off.
     */
    fun setTabLayoutSelected(type: String) {
        val title = HashContainer.hashFromType[type] ?: return
        val index = tabsIndex[title] ?: return
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)?.select()
    }
}
