/*
 * Shows the rooms supplied by GroupListViewModel as a list of avatar-and-name rows, and opens
 * FileSpaceFragment for a room when its row is tapped. onViewCreated builds the view model, the
 * status layout and the adapter before it subscribes to loadGroups, so the lateinit fields are set
 * before the subscriber uses them. The load runs through asyncIO, and bindToLifecycleSafely ties
 * the subscription to this fragment. An empty result shows the empty layout; otherwise the result
 * becomes the adapter's data.
 */
package com.syvonix.finochat.netdisk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.netdisk.viewmodel.GroupListViewModel
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.SpaceItemDecoration
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.fc_fragment_group_files.view.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.jetbrains.anko.dip

class GroupListFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated before the loadGroups subscription, which is the only place its
     * data is set.
     */
    private lateinit var groupAdapter: BaseAdapter<GroupListViewModel.DataModel>
    /**
     * Scoped to this fragment through ViewModelProviders, so the same instance is returned across
     * configuration changes.
     */
    lateinit var viewModel: GroupListViewModel
    private lateinit var statusLayoutManager: StatusLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_group_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(GroupListViewModel::class.java)

        // Shows the empty layout over the list when there are no groups
        statusLayoutManager = StatusLayoutManager.Builder(requireView().rvGroups)
            .setEmptyLayout(R.layout.fc_layout_empty)
            .build()

        with(requireView().rvGroups) {
            layoutManager = LinearLayoutManager(context)
            // Gives 6dp of spacing between rows, converted to pixels for the current screen
            // density.
            addItemDecoration(SpaceItemDecoration(context.dip(6)))
            groupAdapter = BaseAdapter<GroupListViewModel.DataModel>().apply {
                // The avatar is loaded only when a session exists and knows the room; otherwise
                // the recycled image view is cleared.
                item(R.layout.fc_item_group_file, { v -> GroupListViewHolder(v) }, { data, _ ->
                    val holder = this
                    holder.image.setImageDrawable(null)
                    // If there is no session, no data handler or no matching room, the loader is
                    // never called and the image stays cleared.
                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(data.roomId)?.let { room ->
                        ImageLoaders.roomAvatarLoader()
                            .load(holder.image.context, ServiceFactory.getInstance().sessionManager.currentSession!!,
                                room,
                                holder.image)
                    }
                    // The title is set whether or not an avatar was found.
                    holder.title.text = data.displayName
                }, onClick = { data, _ ->
                    this@with.context?.let {
                        // The room's display name is used as the container title, and the args
                        // select the Room space for this roomId.
                        FragmentContainerActivity.Companion.start(
                            it,
                            FileSpaceFragment::class.java.name,
                            data.displayName,
                            FileSpaceFragment.args(SpaceType.Room, data.roomId)
                        )
                    }
                })
            }
            adapter = groupAdapter
        }
        // The subscription starts only after the adapter is attached, so the first result can be
        // shown straight away.
        viewModel.loadGroups()
            .asyncIO()
            .bindToLifecycleSafely(this)
            .subscribe(Consumer {
                if (it.isEmpty()) {
                    statusLayoutManager.showEmptyLayout()
                } else {
                    // The list is made visible again before the data is set, which also clears an
                    // empty layout shown by an earlier result.
                    statusLayoutManager.showSuccessLayout()
                    groupAdapter.setData(it)
                }
            })
    }
}
