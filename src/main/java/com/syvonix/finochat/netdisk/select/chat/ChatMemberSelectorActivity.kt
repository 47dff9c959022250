/*
 * Lets the user pick members of one room and hands the chosen user ids and display names back to
 * the calling activity. startForResult packs the room id, the user id and any preselected ids into
 * the intent. onCreate resolves the room through that user's session, builds the views, and then
 * loads the active members on an IO thread into RoomMemberWrapper objects. When loading completes,
 * the list is sorted with PinyinComparator, the letter sidebar is filled and the scroll, sidebar
 * and search listeners are attached. The member list adapter and the horizontal avatar strip are
 * kept in step through onItemCheckedChanged and select-all, and the strip's ids are what the
 * confirm button returns.
 */
package com.syvonix.finochat.netdisk.select.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.MarginLayoutParams

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.text.isMatched
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter
import com.syvonix.finochat.modules.room.detail.model.RoomMemberWrapper
import com.syvonix.finochat.modules.room.detail.tools.PinyinComparator
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.select.chat.adapter.ChatMemberSelectorAdapter
import com.syvonix.finochat.netdisk.select.chat.bean.MembersModel
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.SideBar

import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fc_activity_chat_members_selector.*

import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.util.Log

/**
 * Suppresses the lint warning for the Disposable values that the many subscribe calls below
 * discard.
 */
@SuppressLint("CheckResult")
class ChatMemberSelectorActivity : BaseActivity(), ChatMemberSelectorAdapter.EventCallback {

    companion object {

        private const val TAG = "ChatMemberSelector"

        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        private const val EXTRA_USER_ID = "EXTRA_ID"
        private const val EXTRA_SELECTED_IDS = "EXTRA_SELECTED_IDS"

        /**
         * The result keys are public so the caller can read both values from the Intent it
         * receives in onActivityResult.
         */
        const val RESULT_ROOM_ID = "RESULT_ROOM_ID"
        const val RESULT_SELECTED_MEMBERS = "RESULT_SELECTED_MEMBERS"

        /**
         * Any argument may be null, but initData finishes the activity when the room id or user id
         * is null or empty, so no result is set in that case.
         */
        fun startForResult(
            activity: Activity,
            roomId: String?,
            userId: String?,
            defSelectedIds: ArrayList<String>?,
            requestCode: Int
        ) {
            val intent = Intent(activity, ChatMemberSelectorActivity::class.java)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_SELECTED_IDS, defSelectedIds)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Assigned only when both the session and the room resolve; onCreate checks isInitialized
     * before touching any view that depends on it.
     */
    private lateinit var room: Room

    /**
     * The full, unfiltered member list: search results are drawn from it, and select-all, the
     * checkbox count and finishSelect all read it.
     */
    private val memberWrappers: MutableList<RoomMemberWrapper> = mutableListOf()
    private lateinit var membersAdapter: ChatMemberSelectorAdapter
    private lateinit var selectedAvatarsAdapter: RoomDetailAvatarsAdapter
    /**
     * Lets onScrolled reset the sticky header's margin and text only when the first visible row
     * actually changes.
     */
    private var lastFirstVisibleItem: Int = 0
    /**
     * Read before the session lookup, so it is set even when a later check finishes the activity;
     * it may be null.
     */
    private var defSelectedIds: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        setContentView(R.layout.fc_activity_chat_members_selector)
        initData()
        // initData finishes the activity when the room cannot be resolved
        if (!::room.isInitialized) {
            return
        }
        initView()
        loadRoomMembers()
    }

    /**
     * Checks the inputs in this order: intent, room id, user id, the session for that user, and
     * the room in the session's data handler. A failure calls finish and returns before the room
     * is stored.
     */
    private fun initData() {
        val intent = intent
        if (intent == null) {
            finish()
            return
        }
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID)
        if (roomId.isNullOrEmpty()) {
            finish()
            return
        }
        val userId = intent.getStringExtra(EXTRA_USER_ID)
        if (userId.isNullOrEmpty()) {
            finish()
            return
        }
        defSelectedIds = intent.getStringArrayListExtra(EXTRA_SELECTED_IDS)
        val session = ServiceFactory.getInstance().sessionManager.getSession(userId)
        if (session == null) {
            finish()
            return
        }
        val room = session.dataHandler.getRoom(roomId)
        if (room == null) {
            finish()
            return
        }
        this.room = room
    }

    private fun initView() {
        initToolBar(toolbar, "选择群成员")
        membersAdapter = ChatMemberSelectorAdapter(this)
        membersAdapter.setEventCallback(this)
        rvMembers.layoutManager = LinearLayoutManager(this)
        rvMembers.adapter = membersAdapter
        sidebar.setTextView(tvDialog)
        RxView.clicks(rlSelectAll).compose(bindToLifecycle()).subscribe {
            selectAllOrNothing()
        }
        llBottom.visibility = View.VISIBLE
        val layoutManager = LinearLayoutManager(this)
        layoutManager.setOrientation(RecyclerView.HORIZONTAL)
        selectedAvatarsAdapter = RoomDetailAvatarsAdapter(this)
        rvSelectedMembers.layoutManager = layoutManager
        rvSelectedMembers.adapter = selectedAvatarsAdapter
        // Shows the initial count, which is zero until onLoadComplete seeds the avatar strip.
        setConfirmButtonText()
        // throttleFirst drops repeat taps within one second, so a double tap does not run
        // finishSelect twice.
        RxView.clicks(btnConfirm).compose(bindToLifecycle()).throttleFirst(1, TimeUnit.SECONDS).subscribe {
            finishSelect(selectedAvatarsAdapter.getMembers())
        }
    }

    /**
     * When activeMembers is null, nothing is loaded, onLoadComplete never runs, and the sidebar,
     * scroll and search listeners are never attached.
     */
    private fun loadRoomMembers() {
        val activeMembers = room.activeMembers
        if (activeMembers != null) {
            // subscribeOn applies to the whole chain, so wrapping runs on an IO thread, while
            // memberWrappers is only appended to on the main thread before onComplete calls
            // onLoadComplete.
            Observable.just(activeMembers)
                .compose(bindToLifecycle<Collection<RoomMember>>())
                .flatMap { Observable.fromIterable(it) }
                .map { getRoomMemberWrapper(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ member -> memberWrappers.add(member) }, { it.message }, { onLoadComplete() })
        }
    }

    private fun getRoomMemberWrapper(member: RoomMember): RoomMemberWrapper {
        var powerLevels = room.state?.powerLevels
        return RoomMemberWrapper(
            room,
            member,
            powerLevels?.getUserPowerLevel(member.userId) ?: 0,
            (!defSelectedIds.isNullOrEmpty() && defSelectedIds!!.contains(member.userId))
        )
    }

    /**
     * fillSidebarData runs before the sort and may rewrite firstLetter on the wrappers. An empty
     * list returns early, so the search and sidebar stay inactive.
     */
    private fun onLoadComplete() {
        if (memberWrappers.isEmpty()) {
            return
        }
        fillSidebarData(memberWrappers)
        Collections.sort(memberWrappers, PinyinComparator())
        membersAdapter.setData(memberWrappers)
        selectedAvatarsAdapter.setAll(defSelectedIds)
        // After sorting, the sticky header starts with the first row's letter.
        tvCatalog.text = memberWrappers[0].firstLetter
        setSelectAllCheckBox()
        setConfirmButtonText()
        addListener()
    }

    private fun addListener() {
        sidebar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // Passes the character code of the touched letter, for example 66 for "B"; a
                // result of -1 means no row starts with it, so nothing scrolls.
                val position = membersAdapter.getPositionForASCII(s[0].code)
                if (position > -1) {
                    (rvMembers.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
                }
            }
        })
        // bindUntilEvent(DESTROY) disposes the scroll subscription when the activity is destroyed.
        RxRecyclerView.scrollEvents(rvMembers).compose(bindUntilEvent(ActivityEvent.DESTROY)!!)
            .subscribe { onScrolled(it.view()) }

        // Filters only after typing pauses for 400 ms, and the debounce emits on the main thread,
        // so filterData can touch views directly.
        RxTextView.textChanges(edtSearch)
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .switchMap { Observable.just(it.toString()) }
            .compose(bindUntilEvent(ActivityEvent.DESTROY)!!)
            .subscribe { filterData(it) }
    }

    /**
     * Drives the sticky section header. It finds the first visible row and whether the next row
     * starts a new letter section (nextSecPosition equals firstVisibleItem + 1), then pushes the
     * header up as the section boundary scrolls under it.
     */
    private fun onScrolled(rv: RecyclerView) {
        if (memberWrappers.size <= 1) {
            return
        }
        val firstVisibleItem = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        if (firstVisibleItem < 0) {
            return
        }
        val currentLetter = membersAdapter.getASCIIForPosition(firstVisibleItem)
        val nextLetter = membersAdapter.getASCIIForPosition(firstVisibleItem + 1)
        val nextSecPosition = membersAdapter.getPositionForASCII(nextLetter)
        if (firstVisibleItem != lastFirstVisibleItem) {
            val params = tvCatalog.layoutParams as MarginLayoutParams
            params.topMargin = 0
            tvCatalog.layoutParams = params
            if (membersAdapter.wrappers.size > 0) {
                // Looks up the section start in the adapter's current, possibly filtered, list
                // rather than in memberWrappers.
                tvCatalog.text = membersAdapter.wrappers[membersAdapter.getPositionForASCII(currentLetter)].firstLetter
            }
        }
        // With a header height of 40 and a first child bottom of 25, the top margin becomes -15,
        // so the next section's header appears to push this one off screen.
        if (nextSecPosition == firstVisibleItem + 1) {
            val childView = rv.getChildAt(0)
            if (childView != null) {
                val titleHeight = tvCatalog.height
                val bottom = childView.bottom
                val layoutParams = tvCatalog.layoutParams as MarginLayoutParams
                if (bottom < titleHeight) {
                    val top = bottom - titleHeight
                    layoutParams.topMargin = top
                    tvCatalog.layoutParams = layoutParams
                } else {
                    if (layoutParams.topMargin != 0) {
                        layoutParams.topMargin = 0
                        tvCatalog.layoutParams = layoutParams
                    }
                }
            }
        }
        lastFirstVisibleItem = firstVisibleItem
    }

    /**
     * Adds one sidebar entry per wrapper, in list order. The regex must match the whole string, so
     * "a", "3" or "AB" are all rewritten to "#" on the wrapper itself, which later code then sees.
     */
    private fun fillSidebarData(memberWrapperList: List<RoomMemberWrapper>?) {
        if (memberWrapperList == null || memberWrapperList.isEmpty()) {
            return
        }
        sidebar.clear()
        for (wrapper in memberWrapperList) {
            val letter = wrapper.firstLetter
            if (letter.matches("[A-Z]".toRegex())) {
                sidebar.add(wrapper.firstLetter)
            } else {
                wrapper.firstLetter = "#"
                sidebar.add("#")
            }
        }
        sidebar.invalidate()
    }

    /**
     * Toggles based on the checkbox's current state. Selecting all always uses every id in
     * memberWrappers, even while a search filter shows fewer rows.
     */
    private fun selectAllOrNothing() {
        if (cbSelectAll.isChecked) {
            cbSelectAll.isChecked = false
            membersAdapter.selectNothing()
            selectedAvatarsAdapter.clearAllNotify()
        } else {
            cbSelectAll.isChecked = true
            membersAdapter.selectAll()
            val ids = ArrayList<String>()
            for (wrapper in memberWrappers) {
                ids.add(wrapper.roomMember.userId)
            }
            selectedAvatarsAdapter.setAll(ids)
        }
        setConfirmButtonText()
    }

    /**
     * Walks memberWrappers in their sorted order and keeps those whose id is in ids, so the result
     * follows list order. Ids with no matching wrapper are dropped. fromIterable emits
     * synchronously, so the result is set and the activity finished inside this call.
     */
    private fun finishSelect(ids: List<String>) {
        val memberIds = arrayListOf<String>()
        val memberNames = arrayListOf<String>()

        Observable.fromIterable(memberWrappers)
            .filter { ids.contains(it.roomMember.userId) }
            .subscribe(
                {
                    memberIds.add(it.roomMember.userId)
                    memberNames.add(it.roomMember.getName(room.dataHandler))
                },
                {
                    Log.e(TAG, it.localizedMessage)
                },
                {
                    val membersModel = MembersModel(memberIds, memberNames)
                    val intent = Intent()
                    intent.putExtra(RESULT_ROOM_ID, room.roomId)
                    intent.putExtra(RESULT_SELECTED_MEMBERS, membersModel)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            )
    }

    private fun setConfirmButtonText() {
        // The count comes from the avatar strip, not from the member list adapter.
        btnConfirm.text = getString(R.string.confirm_with_count, selectedAvatarsAdapter.itemCount)
    }

    /**
     * An empty query shows the full list. Otherwise a member matches on its display name, falling
     * back to its user id when the name is empty.
     */
    private fun filterData(filterStr: String) {
        var filterDateList = mutableListOf<RoomMemberWrapper>()
        if (TextUtils.isEmpty(filterStr)) {
            // Aliases memberWrappers itself, so the sort below reorders the main list in place.
            filterDateList = memberWrappers
            tvNoMembers.visibility = View.GONE
        } else {
            filterDateList.clear()
            for (wrapper in memberWrappers) {
                val roomMember = wrapper.roomMember
                var name = roomMember.getName(room.dataHandler)
                if (TextUtils.isEmpty(name)) {
                    name = wrapper.roomMember.userId
                }
                if (name.isMatched(filterStr)) {
                    filterDateList.add(wrapper)
                }
            }
        }
        Collections.sort(filterDateList, PinyinComparator())
        membersAdapter.setData(filterDateList)
        // An empty result shows the no-members text and hides the sticky header, which would
        // otherwise show a stale letter.
        if (filterDateList.isEmpty()) {
            tvNoMembers.visibility = View.VISIBLE
            tvCatalog.visibility = View.GONE
        } else {
            tvNoMembers.visibility = View.GONE
            tvCatalog.visibility = View.VISIBLE
        }
    }

    private fun setSelectAllCheckBox() {
        // Compares counts, not ids: with 5 members and 5 avatars in the strip the box is checked.
        cbSelectAll.isChecked = selectedAvatarsAdapter.itemCount == memberWrappers.size
    }

    /**
     * Called by the adapter for each row toggle; it keeps the avatar strip, the select-all box and
     * the button count in step with the list.
     */
    override fun onItemCheckedChanged(userId: String, checked: Boolean) {
        if (checked) {
            selectedAvatarsAdapter.itemInserted(userId)
        } else {
            selectedAvatarsAdapter.itemRemove(userId)
        }
        setSelectAllCheckBox()
        setConfirmButtonText()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Finishing here sets no result, so the caller receives a canceled result; every menu
            // item is reported as handled.
            android.R.id.home -> finish()
        }
        return true
    }
}
