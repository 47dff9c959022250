/*
 * Hosts the list of pending room invitations and passes user actions to
 * InvitedConversationsViewModel. onActivityCreated sets up the view model and closes the activity
 * if that fails. Otherwise it wires the adapter, registers observers and starts the first load.
 * Each onResume re-adds the event listener and reloads, and onDestroyView removes the listener.
 * The view model answers through three live streams: the list for the adapter, toast messages, and
 * the id of an accepted room, which opens that room.
 */
package com.syvonix.finochat.conversation.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.adapter.AbstractConversationsAdapter
import com.syvonix.finochat.conversation.adapter.InvitedConversationsAdapter
import com.syvonix.finochat.conversation.viewmodel.InvitedConversationsViewModel
import com.syvonix.finochat.modules.base.BaseFragment
import kotlinx.android.synthetic.main.fc_fragment_invited_conversations.view.*
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

class InvitedConversationsFragment : BaseFragment(), AbstractConversationsAdapter.EventCallback {

    private lateinit var viewModel: InvitedConversationsViewModel
    private lateinit var adapter: InvitedConversationsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fc_fragment_invited_conversations, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!initViewModel()) {
            // A failed init closes the host activity and skips the rest of the setup, so the
            // adapter and observers are never created.
            activity?.finish()
            return
        }
        // initViews must come before observeLiveData because the list observer writes to the
        // adapter. initData creates the event listener that onResume later adds.
        initViews()
        observeLiveData()
        initData()
    }

    private fun initViewModel(): Boolean {
        // viewModel is assigned before init is called, so onDestroyView can still use it when init
        // returns false.
        viewModel = obtainViewModel()
        return viewModel.init()
    }

    private fun obtainViewModel(): InvitedConversationsViewModel {
        // Scoped to this fragment, so the same instance is kept across configuration changes.
        return ViewModelProviders.of(this)[InvitedConversationsViewModel::class.java]
    }

    private fun initViews() {
        // context!! throws if the fragment is detached. The fragment registers itself to receive
        // accept and reject events from the rows.
        adapter = InvitedConversationsAdapter(context!!)
        adapter.setEventCallback(this)
        requireView().rv.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.removeMXEventListener()
    }

    override fun onResume() {
        super.onResume()
        viewModel.paused = false
        viewModel.apply {
            addMXEventListener()
            // On the first start this load runs right after the one in initData, so the list is
            // loaded twice.
            loadConversations()
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.paused = true
    }

    override fun onAcceptInvitation(
        session: MXSession,
        roomId: String?,
        eventId: String?,
        isDirect: Boolean?
    ) {
        // The session argument is dropped; only the room id, event id and direct flag reach the
        // view model.
        viewModel.onAcceptInvitation(roomId, eventId, isDirect)
    }

    override fun onRejectInvitation(
        session: MXSession,
        roomId: String?,
        eventId: String?,
        isDirect: Boolean?
    ) {
        viewModel.onRejectInvitation(roomId, eventId, isDirect)
    }

    private fun initData() {
        viewModel.apply {
            createMXEventListener()
            loadConversations()
        }
    }

    private fun observeLiveData() {
        viewModel.conversationsLiveData.observe {
            adapter.setData(it)
            // The empty-state text is shown only when the posted list has no items.
            requireView().tvEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        viewModel.toastLiveData.observe {
            Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
        }
        viewModel.acceptedRoomIdLiveData.observe {
            // Opens the accepted room through its route path with no call id.
            // FLAG_ACTIVITY_CLEAR_TOP brings forward an existing instance of that activity in the
            // task and clears the activities above it.
            ARouter.getInstance()
                .build("/finoroom/roomActivity")
                .withString("roomId", it)
                .withString("callId", null)
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(activity)
        }
    }

    override fun displayPopupMenu(
        room: Room,
        roomSummary: RoomSummary,
        anchorView: View,
        isFavouriteTagged: Boolean
    ) {
    }
}
