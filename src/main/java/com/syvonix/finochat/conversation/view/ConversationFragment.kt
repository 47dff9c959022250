package com.syvonix.finochat.conversation.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.adapter.AbstractConversationsAdapter
import com.syvonix.finochat.conversation.adapter.ConversationsAdapter
import com.syvonix.finochat.conversation.adapter.HolderHelper
import com.syvonix.finochat.conversation.viewmodel.NormalConversationsViewModel
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import kotlinx.android.synthetic.main.fc_fragment_conversation.*
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

@Keep
class ConversationFragment : BaseFragment(),
    AbstractConversationsAdapter.EventCallback {

    private lateinit var viewModel: NormalConversationsViewModel
    private lateinit var conversationsAdapter: ConversationsAdapter
    private val session: MXSession = ServiceFactory.getInstance().sessionManager.currentSession!!
    private var popupWindow: ConversationPopupWindow? = null
    private var startTime = 0L
    private var endTime = 0L

    private fun initConversationViews() {
        if (activity == null) {
            return
        }

        val activity = activity ?: return
        conversationsAdapter = ConversationsAdapter(activity, session)

        conversationsAdapter.setEventCallback(this)
        val appConfig = ServiceFactory.getInstance().options.appConfig
        if (!appConfig.conversation.hideSearchBar) {
            conversationsAdapter.showSearch()
        }
        rvConversations.adapter = conversationsAdapter

        rvConversations.setWillNotDraw(false)
    }

    private fun initData() {
        viewModel.createMXEventListener()
    }

    private fun initViewModel(): Boolean {
        viewModel = obtainViewModel()
        return viewModel.init()
    }

    private fun initViews() {
        initConversationViews()
    }

    private fun observeLiveData() {
        viewModel.conversationsLiveData.observe {
            noConversations.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            conversationsAdapter.setData(it)
        }

        viewModel.networkConnectStatus.observe { connected ->
            if (connected) {
                conversationsAdapter.hideNetworkError()
            } else {
                conversationsAdapter.showNetworkError()
            }
        }

        viewModel.toastLiveData.observe {
            val toast = Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT)
            toast.show()
        }

        viewModel.bind.observe {
            if (it) {
                conversationsAdapter.showBind()
            } else {
                conversationsAdapter.hideBind()
            }
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                viewModel.getQQBindState()
            }

        }
        activity?.registerReceiver(receiver, IntentFilter("getQQBindState"))
    }

    private fun obtainViewModel(): NormalConversationsViewModel {
        return ViewModelProviders.of(this)[NormalConversationsViewModel::class.java]
    }

    override fun displayPopupMenu(room: Room, roomSummary: RoomSummary, anchorView: View, expanded: Boolean) {
        if (popupWindow == null) {
            val callback = object : ConversationPopupWindow.EventCallback {
                override fun addRoomDeleteTag(session: MXSession, roomId: String) {
                    RoomSummaryUtils.resetUnreadCount(getActivity(), RoomSummaryUtils.getRoomSummary(session.dataHandler, roomId))
                    session.dataHandler?.store?.flushSummary(RoomSummaryUtils.getRoomSummary(session.dataHandler, roomId))
                    viewModel.updateRoomTag(session, roomId, "delete")
                }

                override fun moveToCommons(session: MXSession, roomId: String) {
                    viewModel.updateRoomTag(session, roomId, null)
                }

                override fun moveToFavorites(session: MXSession, roomId: String) {
                    viewModel.updateRoomTag(session, roomId, "m.favourite")
                }

                override fun onDismiss() {
                    rvConversations.setScrollEnabled(true)
                }
            }
            popupWindow = ConversationPopupWindow(activity, ServiceFactory.getInstance().sessionManager.currentSession, callback)
        }
        rvConversations.setScrollEnabled(false)
        popupWindow?.show(room, anchorView, expanded)
    }

    fun loadConversations() {
        viewModel.loadConversations()
    }

    fun locateToNextChatWithUnreadMessages() {
        val layoutManager = rvConversations?.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            // the summaries' rows start after the search bar, the banners and any custom rows on top
            val offset = (0 until conversationsAdapter.itemCount).firstOrNull { conversationsAdapter.getItemViewType(it) == HolderHelper.VIEW_TYPE_SUMMARY } ?: 0
            val index = RoomSummaryUtils.getPositionOfNextChatWithUnreadMessages(session.dataHandler, conversationsAdapter.getSummaries(), firstVisibleItemPosition - offset, lastVisibleItemPosition - offset)
            val position = if (index > -1) index + offset else -1
            if (position > -1) {
                if (position < firstVisibleItemPosition) {
                    rvConversations.smoothScrollToPosition(position)
                } else if (position > lastVisibleItemPosition) {
                    val view = layoutManager.findViewByPosition(firstVisibleItemPosition)!!
                    val top = view.bottom
                    val add = context?.dip(64)?.times((position - firstVisibleItemPosition - 1))?.plus(top)
                    if (add != null && add > 0) {
                        rvConversations.smoothScrollBy(0, add)
                    }
                } else {
                    val view = rvConversations.getChildAt(position - firstVisibleItemPosition)
                    val top = view.top
                    rvConversations.smoothScrollBy(0, top)
                }
            }
        }
    }

    override fun onAcceptInvitation(session: MXSession, roomId: String?, senderId: String?, isDirect: Boolean?) {
        viewModel.onAcceptInvitation(roomId, senderId, isDirect)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AppUtils.initHomeIntent(activity)
        if (!initViewModel()) {
            activity?.finish()
            return
        }
        initViews()
        observeLiveData()
        initData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_conversation, container, false)
    }

    var receiver: BroadcastReceiver? = null;

    override fun onDestroyView() {
        super.onDestroyView()
        receiver?.let { activity?.unregisterReceiver(it) }
        receiver = null
        viewModel.removeMXEventListener()
    }

    override fun onPause() {
        super.onPause()
        viewModel.paused = true
        viewModel.removeNetworkStatusListener()
    }

    override fun onRejectInvitation(session: MXSession, roomId: String?, senderId: String?, isDirect: Boolean?) {
        viewModel.onRejectInvitation(roomId, senderId, isDirect)
    }

    override fun onResume() {
        super.onResume()

        viewModel.paused = false
        viewModel.checkNetworkStatus()
        viewModel.addMXEventListener()
        viewModel.addNetworkStatusListener()

        viewModel.loadConversations()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            view?.requestLayout()
        } else {
            if (popupWindow?.isShowing == true) {
                popupWindow?.dismiss()
            }
        }

        if (isVisibleToUser) {
            startTime = System.currentTimeMillis()
        } else {
            endTime = System.currentTimeMillis()
            if (startTime != 0L && startTime < endTime) {
                StatisticsManager.onEvent(
                    "stay",
                    "msg_page",
                    "startTime" to startTime,
                    "endTime" to endTime,
                    "duration" to (endTime - startTime)
                )
            }
        }
    }

    companion object {
        fun newInstance(): ConversationFragment {
            return ConversationFragment()
        }
    }
}
