/*
 * Shows the files of one shared-disk group in a paged list with pull-to-refresh, and lets the user
 * open, send, publish, forward, save or delete them. Every load goes through
 * SharedDiskViewModel.filesByGroup, and results come back on viewModel.files. A page-0 result
 * replaces the list or shows the empty layout, and later pages are appended as the endless scroll
 * listener asks for them. When a roomId argument is present, tapping a file sends it to that room
 * as a message instead of opening its details. RxBus delete and add events keep the list in step
 * with changes made elsewhere, and their subscriptions are tied to onDestroyDisposer.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.view.emptyLayout
import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.shareddisk.upload.canPublishVIew
import com.syvonix.finochat.netdisk.shareddisk.upload.forward
import com.syvonix.finochat.netdisk.shareddisk.upload.publish
import com.syvonix.finochat.netdisk.shareddisk.upload.save2Phone
import com.syvonix.finochat.netdisk.shareddisk.viewmodel.SharedDiskViewModel
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.utility.utils.attrColor

import com.google.gson.JsonParser
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener

import kotlinx.android.synthetic.main.fragment_shared_disk.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.toast
import org.json.JSONObject
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.util.JsonUtils

class SharedDiskFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated before any observer or RxBus subscription reads it, so reading it
     * earlier throws.
     */
    lateinit var fileAdapter: SpaceFileAdapter

    val viewModel by lazy { ViewModelProviders.of(this).get(SharedDiskViewModel::class.java) }

    /**
     * Read lazily from the arguments, and every group!!.id call below needs this argument to be
     * present.
     */
    private val group by lazy {
        arguments!!.getParcelable<SharedDiskGroup>("EXTRA_FILE_GROUP")
    }

    /**
     * Defaults to true when the argument is absent; it goes to the adapter and to the detail
     * screen, and decides whether Delete appears in the item sheet.
     */
    private val sharedDiskPermission by lazy {
        arguments!!.getBoolean("sharedDiskPermission", true)
    }

    /**
     * When true, every load passes type 2 to filesByGroup; otherwise type is null.
     */
    private val hasCustomer by lazy {
        arguments!!.getBoolean("hasCustomer", false)
    }

    /**
     * A non-empty value switches item taps from opening the detail screen to sending the file into
     * this room.
     */
    val roomId by lazy {
        arguments!!.getString("roomId")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shared_disk, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe.setOnRefreshListener {
            // Refresh asks for page 0 with 20 items, so the files observer takes its page == 0
            // branch and replaces the list.
            viewModel.filesByGroup(group!!.id, 0, 20, if (hasCustomer) 2 else null)
        }
        swipe.setColorSchemeColors(context!!.attrColor(R.attr.TP_color_normal))
        val adapter = SpaceFileAdapter(sharedDiskPermission)
        adapter.setListener(object : SpaceFileAdapter.OnItemClickListener {
            override fun onItemClick(file: SharedDiskFile, position: Int) {
                if (roomId.isNullOrEmpty()) {
                    requireActivity().startActivity<SharedDetailActivity>("EXTRA_NETDISK_ID" to file.netdiskId, "isPublishView" to file.canPublishVIew(), "sharedDiskPermission" to sharedDiskPermission)
                } else {
                    // Copies the file's stored JSON content, sets its "url" key to the netdisk id,
                    // then parses it into a message; a MediaMessage also gets the same id as its
                    // URL.
                    val content = JSONObject(file.content).put("url", file.netdiskId).toString()
                    val msgContent = JsonUtils.toMessage(JsonParser().parse(content))
                    (msgContent as? MediaMessage)?.setUrl(null, file.netdiskId)
                    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()
                    // With no current session or no matching room, nothing is sent and the
                    // activity stays open.
                    session?.dataHandler?.getRoom(roomId)?.let { room ->
                        MessageSendService(session!!, room).send(msgContent)
                        activity?.finish()
                    }
                }
            }

            override fun onItemMoreClick(file: SharedDiskFile, position: Int) {
                // Sheet item ids are 0 publish (only when canPublishVIew() is true), 1 forward, 2
                // save, 3 delete (only with permission) and 4 cancel; id 4 has no branch below, so
                // choosing it only closes the sheet.
                val builder = BottomSheet.Builder(this@SharedDiskFragment.context).apply {
                    if (file.canPublishVIew()) {
                        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SharedDiskFragment.context, 0, getString(R.string.net_publish_view), null))
                    }
                    addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SharedDiskFragment.context, 1, getString(R.string.forward), null))
                    addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SharedDiskFragment.context, 2, getString(R.string.fc_save_to_phone), null))
                    if (adapter.sharedDiskPermission) {
                        addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SharedDiskFragment.context, 3, getString(R.string.delete), null))
                    }
                    addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this@SharedDiskFragment.context, 4, getString(R.string.cancel), null))
                }
                builder.setListener(object : BottomSheetListener {
                    override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem?, `object`: Any?) {
                        // A null item matches no branch and does nothing.
                        when (item?.itemId) {
                            0 -> publish(activity!!, file)
                            1 -> forward(activity!!, file)
                            2 -> save2Phone(activity!!, file)
                            3 -> {
                                delFile(file)
                            }
                        }
                    }

                    override fun onSheetShown(sheet: BottomSheet, `object`: Any?) {

                    }

                    override fun onSheetDismissed(sheet: BottomSheet, `object`: Any?, dismissEvent: Int) {

                    }
                })
                builder.show()
            }
        })
        // First load, using the view model's default page and size.
        viewModel.filesByGroup(group!!.id, type = if (hasCustomer) 2 else null)
        fileAdapter = adapter
        // Declared here so the files observer below can reset it; it is assigned inside run before
        // that observer is registered.
        lateinit var endless: EndlessRecyclerViewScrollListener
        rv_file.run {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(dividerItemDecoration(activity!!, requireActivity().dip(10), Color.parseColor("#efeff4")))
            this.adapter = fileAdapter
            // The listener passes the page index it wants next, and that response arrives with
            // page != 0 and is appended.
            endless = EndlessRecyclerViewScrollListener(rv_file.layoutManager!!, { page, _, _ ->
                viewModel.filesByGroup(group!!.id, page, type = if (hasCustomer) 2 else null)
            })
            addOnScrollListener(endless)
        }
        // Status layout builder: background color, empty layout, then build
        val statusLayoutBuilder = me.bakumon.statuslayoutmanager.library.StatusLayoutManager.Builder(rv_file)
        statusLayoutBuilder.setDefaultLayoutsBackgroundColor(Color.parseColor("#f6f6f6"))
        statusLayoutBuilder.setEmptyLayout(emptyLayout(context!!, R.drawable.turkey_shareddisk_file_empty, getString(R.string.net_empty_file_hint), R.layout.empty_net_file))
        val statusLayoutManager = statusLayoutBuilder.build()
        // Example: page 0 with 20 files replaces the adapter list, shows the content and resets
        // paging; page 0 with no files shows the empty layout; a later page with no files appends
        // nothing and sets isHasMoreData to false, which stops further paging.
        observe(viewModel.files) { files ->
            if (files.page == 0) {
                if (files.content.isEmpty()) {
                    // show the empty layout
                    statusLayoutManager.showEmptyLayout()
                } else {
                    fileAdapter.files = files.content as ArrayList<SharedDiskFile>
                    // show the content
                    statusLayoutManager.showSuccessLayout()
                    endless.resetState()
                }
            } else {
                fileAdapter.add(files.content)
                endless.isHasMoreData = files.content.isNotEmpty()
            }
            // Both branches end the refresh spinner.
            swipe.isRefreshing = false
        }
        // A failed load ends the refresh spinner too, and says so.
        observe(viewModel.error) {
            swipe.isRefreshing = false
            toast(getString(R.string.failed))
        }
        // An empty result counts as a failed delete.
        observe(viewModel.delFile) {
            if (it.isNotEmpty()) toast(getString(R.string.net_del_ok)) else toast(getString(R.string.net_del_failed))
        }
        // Matches the event id against netdiskId and removes that row; an id not in the list
        // changes nothing.
        onDestroyDisposer += RxBus.asObservable().filter { it is DelFileEvent }.cast(DelFileEvent::class.java).asyncIO().subscribe {
            fileAdapter.files.find { file ->
                file.netdiskId == it.id
            }?.run {
                fileAdapter.del(this)
            }
        }

        // Any add event reloads the group from the first page with the same type filter.
        onDestroyDisposer += RxBus.asObservable().filter { it is AddFileEvent }.cast(AddFileEvent::class.java).asyncIO().subscribe {
            viewModel.filesByGroup(group!!.id, type = if (hasCustomer) 2 else null)
        }
    }

    /**
     * Asks for confirmation first; on Delete the request goes to the view model and the row is
     * removed from the adapter at once, while the outcome toast comes later through
     * viewModel.delFile.
     */
    internal fun delFile(file: SharedDiskFile) {
        activity?.apply {
            alert(Appcompat) {
                title = this@SharedDiskFragment.getString(R.string.net_del_file_title)
                positiveButton(R.string.delete) {
                    viewModel.delFile(file.netdiskId)
                    fileAdapter.del(file)
                }
                negativeButton(R.string.cancel) {}
            }.show()
        }
    }

    companion object {
        private val TAG = "ProductFragment"
    }
}
