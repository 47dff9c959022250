/*
 * Lets the user pick one or more chat rooms of the current session, then either returns the chosen
 * room ids to the host activity or opens a dialog that forwards or shares content to them. The
 * config comes in through the arguments set by newInstance. onActivityCreated wires the room list,
 * the horizontal strip of selected avatars, the confirm button and the search entry, and onResume
 * reloads the rooms every time. Selection lives in two lists kept in step, the avatar adapter's
 * list and selectedRoomIds, both updated by onItemSelected and onItemUnselected. Search results
 * arrive in onActivityResult, and the throttled confirm button calls clickSubmitButton, which
 * dispatches on the type of config.params1.
 */
package com.syvonix.finochatmessage.select.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.model.forward.Forward
import com.syvonix.finochat.model.share.SharedContent
import com.syvonix.finochat.model.share.SharedFile
import com.syvonix.finochat.model.share.SharedUrl
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelectorConfig
import com.syvonix.finochat.repository.matrix.RoomSummaries
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.ForwardDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareContentDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareFileDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareUrlDialogFragment
import com.syvonix.finochatmessage.select.adapter.ChatAvatarsAdapter
import com.syvonix.finochatmessage.select.adapter.ChatSelectorAdapter
import com.syvonix.finochatmessage.select.bean.RoomSummaryWrapper
import com.syvonix.utility.utils.addFragment

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.Log

/**
 * The Rx subscriptions below keep no Disposable; each stream is composed with bindToLifecycle()
 * instead.
 */
@SuppressLint("CheckResult")
class ChatSelectorFragment : BaseFragment(), ChatSelectorAdapter.EventCallback {

    companion object {
        private const val TAG = "ChatSelectorFragment"

        /**
         * These two request codes tell onActivityResult which of the two search launches in
         * setSearchLayout is returning.
         */
        private const val REQUEST_CODE_SEARCH = 256
        private const val REQUEST_CODE_SEARCH_FOR_SHARE_FROM_OUTSIDE = 257

        /**
         * Key under which newInstance stores the config and the lazy config property reads it
         * back.
         */
        const val ARG_CONFIG = "ARG_CONFIG"

        /**
         * Use this factory rather than the constructor, because the config is only ever read from
         * the arguments bundle.
         */
        fun newInstance(config: ChatSelectorConfig<Parcelable>): ChatSelectorFragment {
            val fragment = ChatSelectorFragment()
            val arguments = Bundle()
            arguments.putParcelable(ARG_CONFIG, config)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Stays null until setEventCallback is called; single clicks are dropped while it is null.
     */
    private var callback: EventCallback? = null

    /**
     * LazyThreadSafetyMode.NONE skips synchronization, so the first read must not race across
     * threads. This is null when the arguments or the key are missing, and onActivityCreated
     * finishes the activity before any config!! read below.
     */
    private val config by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ChatSelectorConfig<Parcelable>>(ARG_CONFIG)
    }

    /**
     * The shown code reads this only in onActivityCreated's null check, which closes the screen
     * when config.userId has no session.
     */
    private val session by lazy(LazyThreadSafetyMode.NONE) {
        ServiceFactory.getInstance().sessionManager.getSession(config?.userId)
    }

    /**
     * The horizontal strip of chosen rooms; its itemCount drives the selection limit and the
     * confirm button.
     */
    private val selectedChatAvatarsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ChatAvatarsAdapter(activity!!, ServiceFactory.getInstance().sessionManager.currentSession!!)
    }

    /**
     * The third argument turns on multi-select: for example, maxSelectableCount 5 gives true and 1
     * gives false.
     */
    private val chatSelectorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ChatSelectorAdapter(
            activity!!,
            ServiceFactory.getInstance().sessionManager.currentSession!!,
            config!!.maxSelectableCount > 1
        )
    }

    /**
     * Mirrors the avatar adapter's list and is the list clickSubmitButton hands to the dialogs;
     * every change must update both.
     */
    private val selectedRoomIds: ArrayList<String> = arrayListOf()

    /**
     * Size of the last loaded room list, 0 when the load yields null.
     */
    private var chatSize: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fc_fragment_chat_selector, container, false)

    /**
     * Every setup step dereferences config!!, so the null check has to run first; the listeners
     * are attached last, once the views are set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            if (config == null || session == null) {
                it.finish()
                return
            }

            setChatSelectRecyclerView(it)

            setChatAvatarsRecyclerView(it)

            setSelectedChatsLayout()

            setConfirmButtonText()

            setSearchLayout()

            setListeners()
        }
    }

    /**
     * Reloading on every resume refreshes the list after returning from search or another screen
     * and re-applies the default selections.
     */
    override fun onResume() {
        super.onResume()
        loadRoomSummaries()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled search returns no Intent and leaves the selection as it was.
        data ?: return

        when (requestCode) {
            REQUEST_CODE_SEARCH -> {
                val result = data.getStringArrayListExtra(ChatSelectorSearchActivity.FORWARD_MULTI_SEARCH_RESULT)
                val done = data.getBooleanExtra(ChatSelectorSearchActivity.FORWARD_MULTI_SEARCH_RESULT_DONE, false)
                selectedChatAvatarsAdapter.insertedList(result, true)
                selectedRoomIds.clear()
                // Rebuilt from the avatar adapter's list rather than from the result, so the two
                // lists match whatever insertedList kept.
                selectedRoomIds.addAll(selectedChatAvatarsAdapter.getList())
                // When the extra is false, the returned ids only update the button; when true, the
                // selection is submitted.
                if (!done) {
                    setConfirmButtonText()
                } else {
                    clickSubmitButton()
                    // Only the plain result mode closes the screen here; with an action, the
                    // dialogs opened by clickSubmitButton stay over the activity.
                    if (config?.params1 == null) {
                        activity?.finish()
                    }
                }
            }
            // This search returns at most one useful id: the first one is treated like a single
            // click and goes to the host callback.
            REQUEST_CODE_SEARCH_FOR_SHARE_FROM_OUTSIDE -> {
                data.getStringArrayListExtra(ChatSelectorSearchActivity.FORWARD_MULTI_SEARCH_RESULT)?.let {
                    it.firstOrNull()?.let { roomId ->
                        onItemClicked(roomId)
                    }
                }
            }
        }
    }

    override fun onItemClicked(roomId: String) {
        callback?.onItemClicked(roomId)
    }

    override fun onItemSelected(roomId: String): Boolean {
        // The limit is checked before inserting. For example, with max 3 and 3 chosen, 3 > 3 is
        // false, so a toast shows the limit and false tells the adapter the selection was refused.
        return if (config!!.maxSelectableCount > selectedChatAvatarsAdapter.itemCount) {
            selectedChatAvatarsAdapter.insertedItem(roomId)
            selectedRoomIds.add(roomId)
            setConfirmButtonText()
            true
        } else {
            Toast.makeText(requireActivity(), """最多只能选择 ${config?.maxSelectableCount}个""", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Removes the room from both lists so they stay equal, then updates the button count.
     */
    override fun onItemUnselected(roomId: String) {
        selectedChatAvatarsAdapter.removeItem(roomId)
        selectedRoomIds.remove(roomId)
        setConfirmButtonText()
    }

    private fun loadRoomSummaries() {
        // No scheduler is set, so the load, both maps and setData run synchronously on the thread
        // that calls this, which is onResume's main thread.
        Observable.fromCallable {
            RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!)
        }.compose(
            bindToLifecycle()
        ).map {
            // This map has side effects: preselected rooms are pushed into the strip through
            // onItemSelected.
            getRoomSummaryWrappers(it)
        }.map {
            // In group-only mode direct rooms are dropped after wrapping, so an excluded room that
            // was preselected may already have entered the strip.
            if (config!!.onlyGroupChats) {
                val filtered = arrayListOf<RoomSummaryWrapper>()
                it!!.forEach {
                    if (!RoomSummaryUtils.isDirectRoom(ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler, it.summary.roomId)) {
                        filtered.add(it)
                    }
                }
                filtered
            } else {
                it
            }
        }.subscribe({
            chatSelectorAdapter.setData(it)
            chatSize = it?.size ?: 0
            setConfirmButtonText()
        }, {
            // Failures are only logged; the adapter keeps whatever data it had before.
            Log.e(TAG, it.localizedMessage)
        })
    }

    /**
     * With no action in params1, the avatar list is returned under EXTRA_RESULT_LIST with
     * RESULT_OK and the activity finishes. Otherwise the call dispatches on the action's type, and
     * a SharedContent whose content is null does nothing.
     */
    private fun clickSubmitButton() {
        val action = config?.params1 ?: run {
            val data = selectedChatAvatarsAdapter.getList()
            val result = Intent().putStringArrayListExtra("EXTRA_RESULT_LIST", data)
            activity?.run {
                setResult(Activity.RESULT_OK, result)
                finish()
            }
            return
        }

        // This is the same list object as selectedRoomIds, not a copy.
        val selected = selectedRoomIds
        when (action) {
            // The forward dialog sends to one room, so each chosen room gets its own dialog.
            is Forward -> selected.forEach { forwardMessage(it, action) }
            is SharedFile -> shareFiles(selected, action)
            is SharedUrl -> shareUrl(selected, action)
            is SharedContent -> action.content?.let { sharedContent(selected, it) }
        }
    }

    /**
     * Wraps the favourite and common non-archived summaries, marking one selected if it is in the
     * config defaults or already in the strip. For example, with defaults [A] and an empty strip,
     * A is marked and added through onItemSelected; on the next resume A is already shown, so it
     * is not added twice.
     */
    private fun getRoomSummaryWrappers(data: RoomSummaries?): List<RoomSummaryWrapper>? {
        return data
            ?.getFavouriteAndCommonSummariesNoneArchived()
            ?.map {
                val wrapper = RoomSummaryWrapper(it)
                wrapper.isSelected = config?.defaultSelectedChats?.contains(it.roomId) ?: false
                val alreadyShown = selectedChatAvatarsAdapter.getList().contains(wrapper.summary.roomId)
                wrapper.isSelected = wrapper.isSelected || alreadyShown
                if (wrapper.isSelected && !alreadyShown) {
                    // Each preselected room not yet in the strip goes through onItemSelected, so
                    // the selection limit and the button count apply to defaults too.
                    onItemSelected(it.roomId)
                }
                wrapper
            }?.toList()
    }

    /**
     * Builds a single-room forward dialog from the config's user and source room; its result is
     * reported only by a toast.
     */
    private fun forwardMessage(toRoomId: String, share: Forward) {
        val fm = activity?.supportFragmentManager
        val fragment = ForwardDialogFragment()
        fragment.arguments = Bundle().apply {
            putString("ARG_KEY_USER_ID", config?.userId)
            putString("ARG_KEY_FROM_ROOM_ID", config?.roomId)
            putString("ARG_KEY_TO_ROOM_ID", toRoomId)
            putParcelable("ARG_KEY_FORWARD_CONTENT", share)
        }
        fragment.setSendResultCallback(object : ForwardDialogFragment.SendResultCallback {
            override fun onSuccess() {
                // The toasts use the dialog fragment's activity, since the callback fires from the
                // dialog.
                Toast.makeText(fragment.requireActivity(), R.string.has_sent, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(event: Event?, errorMessage: String?) {
                // A null or empty error message falls back to the generic send_failure string.
                if (errorMessage.isNullOrEmpty()) {
                    Toast.makeText(fragment.requireActivity(), R.string.send_failure, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Requires the fragment to be attached, because fm!! throws when activity is null.
        fragment.show(fm!!, "ShareFileDialogFragment")
    }

    /**
     * Unlike forwarding, a single dialog receives all selected room ids at once.
     */
    private fun shareFiles(selected: ArrayList<String>, share: SharedFile) {
        val fm = activity?.supportFragmentManager
        val fragment = ShareFileDialogFragment()
        fragment.arguments = Bundle().apply {
            putStringArrayList("ARG_KEY_TO_ROOM_IDS", selected)
            putParcelable("ARG_KEY_SHARE", share)
        }
        fragment.setSendResultCallback(object : ShareFileDialogFragment.SendResultCallback {
            override fun onSuccess() {
                Toast.makeText(fragment.requireActivity(), R.string.has_sent, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(event: Event?, errorMessage: String?) {
                if (errorMessage.isNullOrEmpty()) {
                    Toast.makeText(fragment.requireActivity(), R.string.send_failure, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
        fragment.show(fm!!, "ShareFileDialogFragment")
    }

    /**
     * Public, unlike the other senders, but it follows the same pattern: one dialog for all rooms
     * and toast-only feedback.
     */
    fun shareUrl(roomIds: ArrayList<String>, sharedUrl: SharedUrl) {
        val fm = activity?.supportFragmentManager
        val fragment = ShareUrlDialogFragment()
        fragment.arguments = Bundle().apply {
            putStringArrayList("ARG_KEY_TO_ROOM_IDS", roomIds)
            putParcelable("ARG_KEY_SHARE", sharedUrl)
        }
        fragment.setSendResultCallback(object : ShareUrlDialogFragment.SendResultCallback {
            override fun onSuccess() {
                Toast.makeText(fragment.requireActivity(), R.string.has_sent, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(event: Event?, errorMessage: String?) {
                if (errorMessage.isNullOrEmpty()) {
                    Toast.makeText(fragment.requireActivity(), R.string.send_failure, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
        fragment.show(fm!!, "ShareUrlDialogFragment")
    }

    private fun sharedContent(selected: ArrayList<String>, share: String) {
        // Empty text opens no dialog, so nothing is sent and no toast appears.
        if (share.isEmpty()) {
            return
        }

        val fm = activity?.supportFragmentManager
        val fragment = ShareContentDialogFragment()
        fragment.arguments = Bundle().apply {
            putStringArrayList("ARG_KEY_TO_ROOM_IDS", selected)
            putString("ARG_KEY_SHARE", share)
        }
        fragment.setSendResultCallback(object : ShareContentDialogFragment.SendResultCallback {
            override fun onSuccess() {
                Toast.makeText(fragment.requireActivity(), R.string.has_sent, Toast.LENGTH_SHORT).show()
                // Only this sender also closes the host activity after a successful send.
                fragment.activity?.finish()
            }

            override fun onFailure(event: Event?, errorMessage: String?) {
                if (errorMessage.isNullOrEmpty()) {
                    Toast.makeText(fragment.requireActivity(), R.string.send_failure, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
        fragment.show(fm!!, "ShareContentDialogFragment")
    }

    private fun setChatSelectRecyclerView(activity: Activity) {
        chatSelectorAdapter
            .apply {
                // Stable ids are set before the adapter is attached to the RecyclerView.
                setHasStableIds(true)
                setEventCallback(this@ChatSelectorFragment)
            }
            .run {
                val rvRoomSelect = requireView().findViewById<RecyclerView>(R.id.rvRoomSelect)
                rvRoomSelect.layoutManager = LinearLayoutManager(activity)
                rvRoomSelect.adapter = this

                // This looks up the same rvRoomSelect view again; setWillNotDraw(false) makes the
                // view run its own onDraw.
                val hotFixWrapper: ViewGroup = requireView().findViewById(R.id.rvRoomSelect)
                hotFixWrapper.setWillNotDraw(false)
            }
    }

    /**
     * Sets up the horizontal strip of chosen rooms, where tapping an avatar is the way to deselect
     * from the strip.
     */
    private fun setChatAvatarsRecyclerView(activity: Activity) {
        selectedChatAvatarsAdapter.run {
            val linearLayoutManager = LinearLayoutManager(activity)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            requireView().findViewById<RecyclerView>(R.id.rvSelectedChats).layoutManager = linearLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvSelectedChats).adapter = this

            listener = (object : ChatAvatarsAdapter.OnItemClickListener {
                override fun onItemClick(roomId: String) {
                    // The room is first removed from both lists, then the room list adapter is
                    // told to flip the row's check state so the two views agree.
                    onItemUnselected(roomId)
                    chatSelectorAdapter.selectStatusChanged(roomId)
                }
            })
        }
    }

    private fun setConfirmButtonText() {
        val btnConfirm = requireView().findViewById<Button>(R.id.btnConfirm)
        val size = selectedChatAvatarsAdapter.itemCount
        // The button is disabled at zero; for example, with two rooms chosen the count 2 fills the
        // confirm_with_count format.
        btnConfirm.isEnabled = size > 0
        btnConfirm.text =
            String.format(getString(R.string.confirm_with_count), size)
    }

    @SuppressLint("CheckResult")
    private fun setListeners() {
        // throttleFirst lets the first tap in each 2-second window through and drops the rest, so
        // a double tap cannot open two dialogs or set the result twice.
        RxView.clicks(
            requireView().findViewById<Button>(R.id.btnConfirm)
        ).compose(bindToLifecycle()).throttleFirst(
            2,
            TimeUnit.SECONDS
        ).subscribe {
            clickSubmitButton()
        }
    }

    private fun setSearchLayout() {
        // Search is shown only when the config allows it; otherwise the whole search row is
        // hidden.
        if (config!!.allowSearch) {
            requireView().findViewById<LinearLayout>(R.id.searcher).setOnClickListener {
                // Action 3 picks a single chat for content shared from outside the app
                if (config!!.action == 3) {
                    ChatSelectorSearchActivity.start(
                        this,
                        REQUEST_CODE_SEARCH_FOR_SHARE_FROM_OUTSIDE,
                        selectedChatAvatarsAdapter.getList(),
                        false,
                        true
                    )
                } else {
                    ChatSelectorSearchActivity.start(
                        this,
                        REQUEST_CODE_SEARCH,
                        selectedChatAvatarsAdapter.getList(),
                        true
                    )
                }
            }
            requireView().findViewById<FrameLayout>(R.id.llSearch)
                .visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.llSearch)
                .visibility = View.GONE
        }
    }

    private fun setSelectedChatsLayout() {
        // The strip of chosen avatars is shown only in multi-select mode.
        requireView().findViewById<RelativeLayout>(R.id.rlSelectedChats).visibility = if (config!!.maxSelectableCount > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * The host implements this to receive single-click picks, both from the list and from the
     * outside-share search.
     */
    interface EventCallback {
        fun onItemClicked(roomId: String)
    }

    /**
     * Returns this, so it can be chained with add.
     */
    fun setEventCallback(callback: EventCallback): ChatSelectorFragment {
        this.callback = callback
        return this
    }

    /**
     * Attaches this fragment into the given container through addFragment and returns it for
     * chaining.
     */
    fun add(activity: AppCompatActivity, @IdRes containerId: Int): ChatSelectorFragment {
        activity.addFragment(containerId, this)
        return this
    }
}
