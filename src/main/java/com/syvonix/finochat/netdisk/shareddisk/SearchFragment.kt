/*
 * Shows a search screen over shared-disk files. Text typed into the search box is debounced and
 * passed to the view model, and the view model's results fill a list that has an empty state.
 * Tapping a file opens its detail page, or, when a room id was passed in, sends the file into that
 * room and closes the activity. The more button opens a bottom sheet whose item ids 0 to 4 mean
 * publish, forward, save, delete and cancel. A confirmed delete tells the view model and removes
 * the row, and the view model's delete result then posts a DelFileEvent and shows a toast.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.utility.views.showSoftInput
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.view.emptyLayout
import com.syvonix.finochat.model.space.SharedDiskFile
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
import com.syvonix.utility.views.ClearableEditText

import com.google.gson.JsonParser
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import kotlinx.android.synthetic.main.fragment_search.view.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.util.JsonUtils

class SearchFragment : BaseFragment() {

    /**
     * Created lazily on first use and scoped to this fragment, so the search and delete results
     * observed below come from the same instance.
     */
    internal val viewModel: SharedDiskViewModel by lazy {
        ViewModelProviders.of(this).get(SharedDiskViewModel::class.java)
    }

    /**
     * Read once from the fragment arguments, which must be set; a missing key counts as true. It
     * goes to the adapter and to the detail page.
     */
    private val sharedDiskPermission by lazy {
        arguments!!.getBoolean("sharedDiskPermission", true)
    }

    /**
     * When true, each search passes 2 as the second argument to viewModel.search; otherwise it
     * passes null.
     */
    private val hasCustomer by lazy {
        arguments!!.getBoolean("hasCustomer", false)
    }

    /**
     * A null or empty value makes a tap open the detail page; any other value makes a tap send the
     * file into this room.
     */
    internal val roomId by lazy {
        arguments!!.getString("roomId")
    }

    private lateinit var fileAdapter: SpaceFileAdapter

    /**
     * After confirmation the row is dropped from the adapter at once, without waiting for the
     * delFile result observed in onViewCreated.
     */
    internal fun delFile(file: SharedDiskFile) {
        activity?.alert(Appcompat) {
            title = getString(R.string.net_del_file_title)
            positiveButton(R.string.delete) {
                viewModel.delFile(file.netdiskId)
                fileAdapter.del(file)
            }
            negativeButton(R.string.cancel) { }
        }?.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keyboard opens as soon as the view exists, so the user can type right away.
        requireView().et_search.showSoftInput()
        fileAdapter = SpaceFileAdapter(sharedDiskPermission).apply adapter@{
            setListener(object : SpaceFileAdapter.OnItemClickListener {

                override fun onItemClick(file: SharedDiskFile, pos: Int) {
                    // Without a room the file detail page opens; otherwise the file is sent into the room
                    if (roomId.isNullOrEmpty()) {
                        requireActivity().startActivity<SharedDetailActivity>("EXTRA_NETDISK_ID" to file.netdiskId, "isPublishView" to canPublishVIew(file), "sharedDiskPermission" to sharedDiskPermission)
                    } else {
                        // The file's JSON content gets its url field set to the netdisk id before
                        // it is parsed into a message; content that is not valid JSON makes
                        // JSONObject throw here.
                        var content = JSONObject(file.content).put("url", file.netdiskId).toString()
                        val element = JsonParser().parse(content)
                        val msg = JsonUtils.toMessage(element)
                        (msg as? MediaMessage)?.setUrl(null, file.netdiskId)
                        // With no current session or no matching room, room is null: nothing is
                        // sent and the activity stays open.
                        var room = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(roomId)

                        room?.apply {
                            MessageSendService(ServiceFactory.getInstance().sessionManager.currentSession!!, this).send(msg)
                            activity?.finish()
                        }
                    }
                }

                override fun onItemMoreClick(file: SharedDiskFile, pos: Int) {
                    // The numeric ids given here are the ones the when block below switches on.
                    BottomSheet.Builder(context).apply {
                        if (canPublishVIew(file)) {
                            addMenuItem(BottomSheetMenuItem(context, 0, getString(R.string.net_publish_view), null))
                        }
                        addMenuItem(BottomSheetMenuItem(context, 1, getString(R.string.forward), null))
                        addMenuItem(BottomSheetMenuItem(context, 2, getString(R.string.fc_save_to_phone), null))
                        // Delete, id 3, is offered only when the adapter's sharedDiskPermission is
                        // true.
                        if (this@adapter.sharedDiskPermission) addMenuItem(BottomSheetMenuItem(context, 3, getString(R.string.delete), null))
                        addMenuItem(BottomSheetMenuItem(context, 4, getString(R.string.cancel), null))
                    }.apply {
                        setListener(object : BottomSheetListener {
                            override fun onSheetShown(p0: BottomSheet, p1: Any?) {}

                            override fun onSheetItemSelected(p0: BottomSheet, item: MenuItem?, p2: Any?) {
                                // Cancel, id 4, and a null item both fall through to the else
                                // branch and do nothing.
                                when (item?.itemId) {
                                    0 -> publish(activity!!, file)
                                    1 -> forward(activity!!, file)
                                    2 -> save2Phone(activity!!, file)
                                    3 -> delFile(file)
                                    else -> {
                                        // ignore
                                    }
                                }
                            }

                            override fun onSheetDismissed(p0: BottomSheet, p1: Any?, p2: Int) {}
                        })
                    }.show()
                }
            })
        }
        requireView().rv_file_searched.apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(dividerItemDecoration(context))
            adapter = fileAdapter
        }

        // Wraps the recycler view so that an empty layout with the search hint can take its place
        // when a non-blank search returns nothing.
        var statusLayoutManager = StatusLayoutManager.Builder(requireView().rv_file_searched)
                .setDefaultLayoutsBackgroundColor(Color.parseColor("#f6f6f6"))
                .setEmptyLayout(emptyLayout(
                        context!!,
                        R.drawable.common_search_error,
                        getString(R.string.net_search_file_hint),
                        R.layout.empty_net_file
                ))
                .build()

        // skip(1) drops the first emission, the current text sent at subscribe time. debounce then
        // waits 400 ms of quiet on the main thread, so quickly typing "abc" triggers one search
        // for "abc" instead of three.
        onDestroyDisposer += RxTextView.textChanges(requireView().et_search)
                .skip(1)
                .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .map { it.toString() }
                .subscribe {
                    viewModel.search(
                            it,
                            if (hasCustomer) 2 else null
                    )
                }

        observe(viewModel.filesSearched) { list ->
            // Entries with a size of 0 are not shown
            val data = list.content.filterTo(ArrayList<SharedDiskFile>()) {
                it.size != 0L
            }

            // The current box text is read rather than the query that produced these results, so a
            // box cleared after a search clears the list.
            var et_search = requireView().findViewById<ClearableEditText>(R.id.et_search)
            val key = et_search.text.toString()

            if (key.trim().isEmpty()) {
                fileAdapter.files = arrayListOf()
                statusLayoutManager.showSuccessLayout()
            } else {
                if (data.isNotEmpty()) {
                    fileAdapter.files = data
                    statusLayoutManager.showSuccessLayout()
                } else {
                    // Only the layout changes here; the adapter keeps whatever files it already
                    // held.
                    statusLayoutManager.showEmptyLayout()
                }
            }
        }

        observe(viewModel.delFile) { fileId ->
            if (fileId.isNotEmpty()) {
                RxBus.post(DelFileEvent(fileId))
                var toast = Toast.makeText(requireActivity(), getString(R.string.net_del_ok), Toast.LENGTH_SHORT)
                toast.show()
            } else {
                var toast = Toast.makeText(requireActivity(), getString(R.string.net_del_failed), Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        requireView().tv_cancel.setOnClickListener {
            // Cancel behaves exactly like the back button.
            activity!!.onBackPressed()
        }
    }
}
