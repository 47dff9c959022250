/*
 * Lets the user search their chat rooms by name and pick one room, or several, and returns the
 * chosen room ids to the calling fragment. start() passes the preselected ids and two mode flags
 * as intent extras, which the lazy fields read back. In multi-select mode, the horizontal avatar
 * adapter holds the current selection; the search list and the confirm button both read from it,
 * and clicking an avatar clears its check in the list. Text changes are debounced into filterData,
 * which rebuilds the result list from fresh room summaries on each query.
 */
package com.syvonix.finochatmessage.select.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.components.text.isMatched
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.select.adapter.ChatAvatarsAdapter
import com.syvonix.finochatmessage.select.adapter.ChatSelectorAdapter
import com.syvonix.finochatmessage.select.bean.RoomSummaryWrapper
import com.syvonix.utility.utils.hideSoftInput
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fc_activity_chat_selector_search.*
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore
import java.util.concurrent.TimeUnit

/**
 *  Search the user's chat rooms with arbitrary key
 */
@SuppressLint("CheckResult")
class ChatSelectorSearchActivity : BaseActivity(), ChatSelectorAdapter.EventCallback {

    companion object {
        /**
         * Cap on search-term characters shown in the empty hint: a 14-character term shows its
         * first 10 characters plus the ellipsis string.
         */
        private const val MAX_DISPLAY_LENGTH = 10
        /**
         * Result key for the list of chosen room ids; FORWARD_MULTI_SEARCH_RESULT_DONE is set to
         * true only when btnConfirm closes the screen.
         */
        const val FORWARD_MULTI_SEARCH_RESULT = "FORWARD_MULTI_SEARCH_RESULT_USERNAME"
        const val FORWARD_MULTI_SEARCH_RESULT_DONE = "FORWARD_MULTI_SEARCH_RESULT_USERNAME_DONE"
        private const val FORWARD_MULTI_SEARCH_SOURCE_SELECTED = "FORWARD_MULTI_SEARCH_SOURCE_SELECTED"
        private const val FORWARD_MULTI_SEARCH_MULTI_SELECTABLE = "FORWARD_MULTI_SEARCH_MULTI_SELECTABLE"

        private const val FORWARD_MULTI_SEARCH_ALLOW_DIRECT_ROOM = "FORWARD_MULTI_SEARCH_ALLOW_DIRECT_ROOM"

        /**
         * Does nothing when fragment is null. The selected ids are looked up as room summaries in
         * initSelectedRooms. By default, multi-select is on and direct rooms are excluded from
         * search results.
         */
        fun start(fragment: Fragment?, requestCode: Int, selectedUserIds: ArrayList<String>?, selectable: Boolean = true, allowDirectRoom: Boolean = false) {
            fragment?.run {
                val intent = Intent(context, ChatSelectorSearchActivity::class.java)
                intent.putStringArrayListExtra(FORWARD_MULTI_SEARCH_SOURCE_SELECTED, selectedUserIds)
                intent.putExtra(FORWARD_MULTI_SEARCH_MULTI_SELECTABLE, selectable)
                intent.putExtra(FORWARD_MULTI_SEARCH_ALLOW_DIRECT_ROOM, allowDirectRoom)
                startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * Defaults to true when the extra is absent, so a plain launch is multi-select.
     */
    private val multiSelectable: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        this.intent.getBooleanExtra(FORWARD_MULTI_SEARCH_MULTI_SELECTABLE, true)
    }

    private val allowDirectRoom: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        this.intent.getBooleanExtra(FORWARD_MULTI_SEARCH_ALLOW_DIRECT_ROOM, false)
    }

    private val mSelectedAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ChatAvatarsAdapter(this, ServiceFactory.getInstance().sessionManager.currentSession!!)
    }
    private val mRoomsListAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ChatSelectorAdapter(this, ServiceFactory.getInstance().sessionManager.currentSession!!, multiSelectable)
    }
    private val mStatusManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(rvRoomSelect)
                .setEmptyLayout(R.layout.finochatmessage_layout_users_preview_searcher_no_result)
                .build()
    }
    /**
     * Read when the activity is constructed, so creating it with no current session throws at the
     * !! operator.
     */
    private val mStore: IMXStore = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store

    private val colorBlue by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getColor(this, R.color.color_4285f4)
    }

    private val colorSpan by lazy(LazyThreadSafetyMode.NONE) {
        ForegroundColorSpan(colorBlue)
    }

    /**
     * Format string taking two integers: the selected count, then mRoomsTotal.
     */
    private val mButtonStringRes by lazy {
        getString(R.string.confirm_with_count)
    }

    /**
     * Count of favourite and common rooms that exist in the store and are not direct rooms; used
     * only as the second number on the confirm button.
     */
    private var mRoomsTotal = 0

    /**
     * Holds the running search so the next query can dispose it before starting.
     */
    private var mSearchDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_chat_selector_search)
        initToolBar(toolbar)


        // Rooms missing from the store are dropped, and direct rooms are always excluded here,
        // whatever allowDirectRoom says.
        val summaries = RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!).getFavouriteAndCommonSummaries().filter {
            val room = mStore.getRoom(it.roomId)
            room != null && !RoomSummaryUtils.isDirectRoom(room, it)
        }
        mRoomsTotal = summaries.size

        initRoomList()
        initEditText()
        // In single-select mode, the finish button and avatar strip are hidden and a list click
        // returns one room at once through onItemClicked.
        if (multiSelectable) {
            initHorizontalView()
            initFinishBtn()
            initSelectedRooms()
        } else {
            finish.visibility = View.GONE
            rlSelectedChats.visibility = View.GONE
        }
    }

    private fun initSelectedRooms() {
        // Ids with no stored summary are skipped, so only known rooms appear as avatars.
        intent.getStringArrayListExtra(FORWARD_MULTI_SEARCH_SOURCE_SELECTED)?.run {
            //just render valid roomId to view
            val validRooms = ArrayList<RoomSummary>()
            for (id in this) {
                val chatRoom = mStore.getSummary(id)
                chatRoom?.apply {
                    validRooms.add(this)
                }
            }

            for (room in validRooms) {
                mSelectedAdapter.insertedItem(room.roomId)
                rvSelectedChats.smoothScrollToPosition(mSelectedAdapter.size())
            }
        }

        // Runs even when no ids were passed, so the button starts disabled and shows zero
        // selected.
        refreshButtonView(mSelectedAdapter.size(), mRoomsTotal)
    }

    private fun initRoomList() {
        rvRoomSelect.layoutManager = LinearLayoutManager(this)
        rvRoomSelect.adapter = mRoomsListAdapter
        rvRoomSelect.setWillNotDraw(false)
        mRoomsListAdapter.setEventCallback(this)
    }

    private fun initHorizontalView() {
        rvSelectedChats.apply {
            visibility = View.VISIBLE
            layoutManager = LinearLayoutManager(this@ChatSelectorSearchActivity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = mSelectedAdapter
        }

        // Removing an avatar updates the count and flips the matching row in the search list,
        // keeping both views in step.
        mSelectedAdapter.listener = (object : ChatAvatarsAdapter.OnItemClickListener {
            override fun onItemClick(roomId: String) {
                onItemUnselected(roomId)
                mRoomsListAdapter.selectStatusChanged(roomId)
            }
        })
    }


    private fun initEditText() {
        // RxTextView emits the current text on subscribe, so an empty query reaches filterData
        // after 400 ms and clears the list; while typing, only text left unchanged for 400 ms is
        // searched.
        RxTextView.textChanges(et_search)
                .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .switchMap { Observable.just(it) }
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe {
                    filterData(it)
                }
    }

    private fun filterData(str: CharSequence?) {
        // Disposing first keeps an older, slower search from overwriting the results of a newer
        // query.
        mSearchDisposable?.dispose()
        // A blank query shows an empty list under the success layout, not the "no results" hint.
        if (null == str || str.isBlank()) {
            mStatusManager.showSuccessLayout()
            mRoomsListAdapter.setData(emptyList())
            return
        }

        val roomList = Observable.fromCallable {
            // Summaries are reloaded on every search and exclude archived rooms, unlike the total
            // counted in onCreate.
            RoomSummaryUtils.loadRoomSummaries(ServiceFactory.getInstance().sessionManager.currentSession!!).getFavouriteAndCommonSummariesNoneArchived()
        }
        mSearchDisposable = roomList
                .bindToLifecycle(this)
                .flatMap {
                    Observable.fromIterable(it)
                }
                .filter {
                    //match roomName
                    it.roomName.isMatched(str.toString())
                }
                .filter {
                    //过滤掉DirectRoom
                    allowDirectRoom || !RoomSummaryUtils.isDirectRoom(mStore.getRoom(it.roomId), it)
                }
                .map {
                    // Selection is read from the avatar adapter, so a room checked in an earlier
                    // search shows as checked again.
                    RoomSummaryWrapper(it).apply {
                        //mark selected
                        isSelected = mSelectedAdapter.getList().contains(it.roomId)
                    }
                }.toList().asyncIO().onLoading {
                    loadingView.visibility = if (it) View.VISIBLE else View.GONE
                }.subscribe({
                    // An empty match list shows the hint naming the query, while a non-empty one
                    // replaces the adapter data.
                    if (it.isEmpty()) {
                        setEmptyHint(str)
                    } else {
                        mStatusManager.showSuccessLayout()
                        mRoomsListAdapter.setData(it)
                    }
                }, {
                    (it as java.lang.Throwable).printStackTrace()
                })
    }

    private fun initFinishBtn() {
        finish.apply {
            visibility = View.VISIBLE
        }
        // throttleFirst drops further taps for 6 seconds after the first. This button returns the
        // selection without the DONE flag, while btnConfirm below adds DONE=true.
        RxView.clicks(finish).compose(this.bindToLifecycle()).throttleFirst(6, TimeUnit.SECONDS).subscribe {
            hideSoftInput()
            val result = Intent().putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT, mSelectedAdapter.getList())
            setResult(Activity.RESULT_OK, result)
            finish()
        }

        RxView.clicks(btnConfirm).compose(this.bindToLifecycle()).throttleFirst(6, TimeUnit.SECONDS).subscribe {
            hideSoftInput()
            val result = Intent()
                    .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT, mSelectedAdapter.getList())
                    .putExtra(FORWARD_MULTI_SEARCH_RESULT_DONE, true)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    private fun setEmptyHint(text: CharSequence) {
        //假如搜索词太长，截断并以省略号结尾
        val displayName: CharSequence = if (text.length > MAX_DISPLAY_LENGTH) {
            text.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses)
        } else {
            text
        }
        val sourceText = getString(R.string.find_no_relative_results, displayName)
        val ssb = SpannableStringBuilder(sourceText)
        // Colours the characters between the first and last double quote of the formatted message,
        // where the quoted term is expected.
        ssb.setSpan(colorSpan, sourceText.indexOf("\"") + 1, sourceText.lastIndexOf("\""), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = ssb
        mStatusManager.showEmptyLayout()
    }

    /**
     * Single-select result: a one-element list with no DONE flag.
     */
    override fun onItemClicked(roomId: String) {
        hideSoftInput()
        val result = Intent().putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT, arrayListOf(roomId))
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onItemSelected(roomId: String): Boolean {
        // Adds the room to the avatar strip, which is the source of truth for the returned
        // selection.
        mSelectedAdapter.insertedItem(roomId)
        refreshButtonView(mSelectedAdapter.size(), mRoomsTotal)
        return true
    }

    override fun onItemUnselected(roomId: String) {
        mSelectedAdapter.removeItem(roomId)
        refreshButtonView(mSelectedAdapter.size(), mRoomsTotal)
    }

    private fun refreshButtonView(total: Int, allTotal: Int) {
        // For example, 3 rooms selected out of 12 formats the label with 3 and 12; the button is
        // disabled whenever the count is 0.
        val text = String.format(mButtonStringRes, total, allTotal)
        btnConfirm.text = text
        btnConfirm.isEnabled = total > 0
    }

}
