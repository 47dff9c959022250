/*
 * Runs a file search screen with a three-column grid of file-type filters, a flow of the user's
 * tags, a result list and a storage capacity line. It shares a view model taken from the hosting
 * FileSearchActivity. Filter picks and tag clicks are sent to that view model, and observers on
 * its controller LiveData write results, panel visibility and capacity text back into the views.
 * onActivityCreated must create both adapters before observe() registers observers that call them.
 * Capacity is fetched once from the network disk API and written into the controller, not straight
 * into the view.
 */
package com.syvonix.finochat.netdisk.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.netdisk.FileSpaceFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.adapter.FilesAdapter
import com.syvonix.finochat.netdisk.rest.getNetDiskApi
import com.syvonix.finochat.netdisk.search.adapter.FileSearchFileTypeFiltersAdapter
import com.syvonix.finochat.netdisk.search.bean.FileTypeFilter
import com.syvonix.finochat.netdisk.search.viewmodel.FileSearchViewModel
import com.syvonix.finochat.netdisk.detail.SpaceDetailActivity
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout
import com.zhy.view.flowlayout.TagFlowLayout.OnTagClickListener
import com.zhy.view.flowlayout.TagAdapter
import com.alibaba.android.arouter.launcher.ARouter
import kotlinx.android.synthetic.main.fc_fragment_file_search.*
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.util.Log
import java.net.SocketTimeoutException

class FileSearchFragment : BaseFragment(),
                           FileSearchFileTypeFiltersAdapter.FilterListener {

    /**
     * Lazy, so the cast runs on first use, after the fragment is attached; it throws a
     * ClassCastException if the host activity is not a FileSearchActivity.
     */
    private val viewModel: FileSearchViewModel by lazy {
        (activity as FileSearchActivity).obtainViewModel()
    }

    private lateinit var filtersAdapter: FileSearchFileTypeFiltersAdapter

    private lateinit var searchAdapter: FilesAdapter

    companion object {

        fun newInstance(): FileSearchFragment {
            return FileSearchFragment()
        }

        private val COLOR_THEME = Color.parseColor("#4285FC")
        private val COLOR_D3 = Color.parseColor("#3D3D3D")
    }

    /**
     * The returned subscription is not kept, so CheckResult is suppressed; the subscription is
     * bound to this fragment through bindToLifecycleSafely.
     */
    @SuppressLint("CheckResult")
    private fun getCapacity() {
        getNetDiskApi()
            .capacity()
            .asyncIO()
            .bindToLifecycleSafely(this)
            .subscribe({ capacity ->
                val used = formatFileSize(capacity.used)
                val total = formatFileSize(capacity.total)
                // The capacity observer in observe() copies this string into tvCapacity.
                viewModel.controller.capacity.setValue(
                    getString(
                        R.string.netdisk_capacity,
                        used,
                        total
                    )
                )
            }, {
                // A timeout is logged as a message only, while any other error is logged with its
                // stack trace; neither case changes the UI.
                if (it is SocketTimeoutException) {
                    Log.e("FileSearchFragment", "fetchCapacity：SocketTimeoutException")
                } else {
                    Log.e("FileSearchFragment", "fetchCapacity", it)
                }
            })
    }

    private fun initFiltersView(context: Context) {
        filtersAdapter = FileSearchFileTypeFiltersAdapter(context)
        filtersAdapter.setFilterListener(this)
        // Three columns laid out vertically, so filters fill rows of three.
        rvFilters.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        rvFilters.adapter = filtersAdapter
    }

    private fun initMyTagsFlowLayout() {
        // The adapter and the click listener both capture this list, and tag positions index into
        // it, so a changed tag list needs this method to run again, as onResume does.
        val myTags = viewModel.queryAllTags()
        val tagAdapter = object : TagAdapter<CharSequence>(myTags) {
            override fun getView(
                parent: FlowLayout,
                position: Int,
                t: CharSequence
            ): View {
                return (layoutInflater.inflate(
                    R.layout.fc_item_file_tag_text, tagFlowLayout, false
                ) as TextView)
                    .apply {
                        text = t
                    }
            }

            // Unselected tags turn dark grey and selected ones turn theme blue before the base
            // handling runs.
            override fun unSelected(position: Int, view: View?) {
                (view as TextView).setTextColor(COLOR_D3)
                super.unSelected(position, view)
            }

            override fun onSelected(position: Int, view: View?) {
                (view as TextView).setTextColor(COLOR_THEME)
                super.onSelected(position, view)
            }
        }
        tagFlowLayout.setOnTagClickListener(object : OnTagClickListener {
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                // Passes both the position and the tag text; the highlighted state is updated when
                // the selectedTags observer calls setSelectedTags.
                viewModel.selectTag(position, myTags[position])
                return false
            }
        })
        tagFlowLayout.adapter = tagAdapter
        setSelectedTags()
    }

    private fun initSearchResultView(context: Context) {
        searchAdapter = FilesAdapter()
        searchAdapter.isMultiSelectEnabled = false
        // Location items open the location screen through the router, but only when the message
        // carries info. Every other item opens SpaceDetailActivity.
        searchAdapter.onItemClick = { item, _ ->
            if (item.type == "m.location") {
                (item.message as LocationMessage?)?.info?.let {
                    // Opens the location screen through the router
                    ARouter.getInstance()
                        .build("/finoroom/locationActivity")
                        .withString("name", it.name)
                        .withString("address", it.address)
                        .withDouble("latitude", it.latitude)
                        .withDouble("longitude", it.longitude)
                        .navigation(context)
                }
            } else {
                SpaceDetailActivity.start(context, item, null, false)
            }
        }
        // Always opens the option menu with SpaceType.Private; activity!! throws if the fragment
        // is detached when this is clicked.
        searchAdapter.onMoreClick = { file, _ ->
            FileSpaceFragment.showFileOptionMenu(
                activity!!, file, SpaceType.Private, searchAdapter,
                null, null, true, true
            )
        }
        rvSearchResult.layoutManager = LinearLayoutManager(context)
        rvSearchResult.adapter = searchAdapter
    }

    private fun observe() {
        viewModel.controller.apply {
            observe(spaceFiles) {
                it?.let { searchAdapter.setFiles(it) }
            }
            // The filter panel is shown only on the search home state.
            observe(isInSearchHome) {
                if (it) {
                    rlFilters.visibility = View.VISIBLE
                } else {
                    rlFilters.visibility = View.GONE
                }
            }
            observe(isEmpty) {
                // The empty panel needs isEmpty true and isLoading exactly false. For example,
                // isEmpty true with isLoading true or null hides it. This runs only when isEmpty
                // changes, not when loading ends.
                if (it == true) {
                    if (isLoading.value == false) {
                        rlEmpty.visibility = View.VISIBLE
                    } else {
                        rlEmpty.visibility = View.GONE
                    }
                } else {
                    rlEmpty.visibility = View.GONE
                }
            }
            observe(emptyHint) {
                tvEmpty.text = it
            }
            observe(isLoading) {
                if (it == true) {
                    loadingView.visibility = View.VISIBLE
                } else {
                    loadingView.visibility = View.GONE
                }
            }
            observe(fileTypeFilters) {
                filtersAdapter.setData(it)
            }
            // Every change in the selected tags reapplies the highlight positions.
            observe(selectedTags) {
                setSelectedTags()
            }
            observe(capacity) {
                tvCapacity.text = it
            }

        }
    }

    private fun setSelectedTags() {
        // The positions must match the order of myTags from the last initMyTagsFlowLayout call.
        tagFlowLayout.adapter.setSelectedList(viewModel.getSelectedTagsPositions())
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Order matters: both adapters and the tag layout must exist before observe() registers
        // observers that use them.
        initFiltersView(activity!!)
        initSearchResultView(activity!!)
        initMyTagsFlowLayout()
        observe()
        getCapacity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_file_search, container, false)
    }


    override fun onFilterSelected(filterType: FileTypeFilter) {
        viewModel.setFileType(filterType)
    }

    override fun onResume() {
        super.onResume()

        // The first resume follows onActivityCreated, which has just built the tags, so it is
        // skipped. Each later resume reloads them from queryAllTags and reapplies the selection.
        if (viewModel.isFirstOnResume) {
            viewModel.isFirstOnResume = false
        } else {
            initMyTagsFlowLayout()
        }

    }
}
