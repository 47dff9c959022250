/*
 * Lets the user search contacts and groups and pick several rooms to forward a payload to. Room
 * ids chosen earlier arrive in the launch intent, are resolved to summaries through the session
 * store, and fill a horizontal selector. Debounced keystrokes drive filterData, which runs the
 * contact search and then the group search and shows either the results or an empty hint. One
 * selection list is shared by both adapters and the click handlers, and adapter callbacks keep the
 * selector in step. Finish returns the chosen ids to the caller, while the selector button opens a
 * multi-forward confirmation with the payload.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.customed.SelectorContainerView
import com.syvonix.finochat.finocontacts.contact.forward.adapter.ForwardSelectedRoomsAdapter
import com.syvonix.finochat.finocontacts.contact.forward.adapter.OnChangeListener
import com.syvonix.finochat.finocontacts.contact.forward.adapter.SearchAdapter
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.utils.SearchService
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.LoadingView
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.views.ClearableEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.data.store.IMXStore

@SuppressLint("CheckResult")
class ForwardMultipleSearchActivity : BaseActivity(),
        OnChangeListener,
        SearchAdapter.OnItemClickListener,
        SearchAdapter.MoreClickListener {

    companion object {
        private const val FORWARD_MULTI_SEARCH_SOURCE_SELECTED = "FORWARD_MULTI_SEARCH_SOURCE_SELECTED"
        const val FORWARD_MULTI_SEARCH_RESULT = "FORWARD_MULTI_SEARCH_RESULT_USERNAME"
        private const val FORWARD_KEY_BASE_MODEL = "FORWARD_KEY_BASE_MODEL"
        private const val TAG = "ForwardMultipleSearch"
        /**
         * Number of characters of the search term kept in the empty hint before it is cut and
         * given an ellipsis.
         */
        private const val MAX_DISPLAY_LENGTH = 10

        //注意:不会返回哪些没有Summary的群组
        fun startForResult(activity: Activity?, requestCode: Int, payload: BaseForwardModel, selectedRooms: ArrayList<RoomSummary>?) {
            // Does nothing when activity is null; room ids are copied into a new list, and
            // summaries with a null roomId are skipped.
            activity?.let {
                val selected = arrayListOf<String>()
                selectedRooms?.mapNotNullTo(selected) {
                    it.roomId
                }
                val intent = Intent(activity, ForwardMultipleSearchActivity::class.java)
                        .putStringArrayListExtra(
                                FORWARD_MULTI_SEARCH_SOURCE_SELECTED,
                                selected
                        ).putExtra(FORWARD_KEY_BASE_MODEL, payload)
                it.startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * The same list object is handed to both adapters, so a change made through either adapter or
     * a click handler is seen by both, and finish and the confirm button read it.
     */
    private val mSelectedList: ArrayList<RoomSummary> = arrayListOf()
    /**
     * Resolved when the activity object is built, so a current session must already exist or the
     * non-null assertion throws.
     */
    private val mStore: IMXStore = ServiceFactory.getInstance()
            .sessionManager
            .currentSession!!
            .dataHandler
            .store
    /**
     * Count of favourite and common room summaries, passed to the selector with the current
     * selection on each refresh.
     */
    private var mRoomsTotal: Int = 0
    /**
     * Holds the running search so the next call to filterData can dispose it first.
     */
    private var mSearchDisposable: Disposable? = null

    private val mSelectedAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ForwardSelectedRoomsAdapter(this, mSelectedList)
    }

    private val mRoomsListAdapter by lazy(LazyThreadSafetyMode.NONE) {
        SearchAdapter(this, this, this, mSelectedList)
    }
    /**
     * Reading this view also builds mStatusManager, which needs the content view to be set
     * already.
     */
    private val mEmptyTipsView by lazy(LazyThreadSafetyMode.NONE) {
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text)
    }
    /**
     * Wraps roomsList, so it must not be touched before setContentView in onCreate.
     */
    private val mStatusManager: StatusLayoutManager by lazy {
        val builder = StatusLayoutManager.Builder(findViewById<RecyclerView>(R.id.roomsList))
        builder.setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
        builder.build()
    }
    /**
     * A single span instance that setEmptyHint applies to a fresh builder each time.
     */
    private val colorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(attrColor(this, R.attr.TP_color_normal))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_forward_multiple_search)
        initToolBar(findViewById(R.id.toolbar))
        mRoomsTotal = ServiceFactory.getInstance()
                .sessionManager
                .currentSession!!
                .run { RoomSummaryUtils.loadRoomSummaries(this) }
                .getFavouriteAndCommonSummaries()
                .size
        // Tapping a chip in the selector hands the deselection to the search adapter rather than
        // removing it here.
        mSelectedAdapter.listener = (object : ForwardSelectedRoomsAdapter.OnItemClickListener {
            override fun onItemClick(roomSummary: RoomSummary, position: Int) {
                mRoomsListAdapter.unSelect(roomSummary)
            }
        })
        // Ids that the store has no summary for are dropped, so those rooms never reach the
        // selection.
        intent.getStringArrayListExtra(FORWARD_MULTI_SEARCH_SOURCE_SELECTED)
                .mapNotNull { mStore.getSummary(it) }
                .forEach {
                    mSelectedAdapter.addSummary(it)
                    // Scrolls the selector to its end after each preloaded summary is added.
                    findViewById<SelectorContainerView>(R.id.candidateContainer).smoothScrollToLast(mSelectedList)
                }
        // Updates the selector button once, after every preloaded room is in the list.
        findViewById<SelectorContainerView>(R.id.candidateContainer).refreshButtonView(mSelectedList, mRoomsTotal)
        // The finish, list, selector and search box wiring all come after the preload, so the
        // adapters start with the restored selection.
        toolbarFinish()
        initRoomsList()
        initHorizontalRecyclerView()
        initEditText()
    }

    private fun filterData(searchTerm: String?, onlyGroups: Boolean = false) {
        // Disposing first keeps results from an older term from being added to this one.
        mSearchDisposable?.dispose()
        // A null or blank term clears the list and hides loading instead of searching.
        if (searchTerm.isNullOrBlank()) {
            findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
            mStatusManager.showSuccessLayout()
            mRoomsListAdapter.setData(emptyList())
            return
        }
        findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
        val contactObservable = SearchService.contactObservable(searchTerm, onlyGroups, true)
        val groupsObservable = SearchService.groupsObservable(searchTerm, true)
        // Collects every emitted batch; concat subscribes to the group search only after the
        // contact search completes, so contacts come first.
        val result = ArrayList<BaseSearchResult>()
        // bindToLifecycle ends the stream when the activity leaves the matching lifecycle stage.
        mSearchDisposable = Observable.concat(contactObservable, groupsObservable).bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    result.addAll(it)
                }, {
                    // On error, any batches already collected are not shown; only the empty hint
                    // for the term appears.
                    val message = it.localizedMessage
                    Log.e(TAG, message)
                    findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                    setEmptyHint(searchTerm)
                }, {
                    findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                    // The list is filled only on completion, once both searches have finished.
                    if (result.isEmpty()) {
                        setEmptyHint(searchTerm)
                    } else {
                        mStatusManager.showSuccessLayout()
                        mRoomsListAdapter.setData(result)
                    }
                })
    }

    private fun initEditText() {
        // Debouncing by 400 ms on the main thread means typing "abc" quickly gives one search for
        // "abc" instead of three.
        RxTextView.textChanges(findViewById<ClearableEditText>(R.id.et_search))
                .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .switchMap { Observable.just(it) }.bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe {
                    val keyWords = it.toString()
                    // Typed searches always include contacts; only the more-link path asks for
                    // groups only.
                    filterData(keyWords, false)
                }
    }

    private fun initHorizontalRecyclerView() {
        findViewById<SelectorContainerView>(R.id.candidateContainer).setAdapter(mSelectedAdapter)
        findViewById<SelectorContainerView>(R.id.candidateContainer).setButtonListener(View.OnClickListener {
            // Sends the ids of the current selection, in selection order, with the payload from
            // the launch intent.
            val select = mSelectedList.mapTo(arrayListOf()) { it.roomId }
            val baseModel: BaseForwardModel = intent.getParcelableExtra(FORWARD_KEY_BASE_MODEL)
            baseModel.setRooms(select)
            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI,
                    supportFragmentManager,
                    baseModel,
                    null)
        })
    }

    private fun initRoomsList() {
        mRoomsListAdapter.moreClickListener = this
        findViewById<RecyclerView>(R.id.roomsList).apply {
            layoutManager = LinearLayoutManager(this@ForwardMultipleSearchActivity)
            adapter = mRoomsListAdapter
        }
    }

    /**
     * The term is shown in a colored span inside the no-results message, and the empty layout is
     * made visible.
     */
    private fun setEmptyHint(searchTerm: CharSequence) {
        // For example, the twelve-character term "abcdefghijkl" becomes "abcdefghij" followed by
        // the ellipsis string.
        val supplyData = if (searchTerm.length > MAX_DISPLAY_LENGTH) {
            searchTerm.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses)
        } else {
            searchTerm
        }
        val contactEmpty = getString(R.string.find_no_relative_results, supplyData)
        val span = SpannableStringBuilder(contactEmpty)
        // Colors only the characters between the first and last double quote of the formatted
        // message, which is where the term sits.
        span.setSpan(colorSpan,
                contactEmpty.indexOf("\"") + 1,
                contactEmpty.lastIndexOf("\""),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mEmptyTipsView.text = span
        mStatusManager.showEmptyLayout()
    }

    private fun toolbarFinish() {
        findViewById<TextView>(R.id.finish).setOnClickListener {
            // Returns the selected room ids under FORWARD_MULTI_SEARCH_RESULT with RESULT_OK and
            // closes the screen.
            val select = mSelectedList.mapTo(arrayListOf()) { it.roomId }
            val data = Intent().putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT, select)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Called by the search adapter when a room is deselected; the selector drops the chip and its
     * button is refreshed.
     */
    override fun onRemoved(summary: RoomSummary) {
        mSelectedAdapter.removeSummary(summary)
        findViewById<SelectorContainerView>(R.id.candidateContainer).refreshButtonView(mSelectedList, mRoomsTotal)
    }

    /**
     * Called by the search adapter when a room is selected; the chip is added, the selector
     * scrolls to it and the button is refreshed.
     */
    override fun onAdded(summary: RoomSummary) {
        mSelectedAdapter.addSummary(summary)
        findViewById<SelectorContainerView>(R.id.candidateContainer).smoothScrollToLast(mSelectedList)
        findViewById<SelectorContainerView>(R.id.candidateContainer).refreshButtonView(mSelectedList, mRoomsTotal)
    }

    /**
     * Looks up the single friend record for this user id and toggles that friend's room in the
     * shared list; when no record or no summary is found nothing changes.
     */
    override fun onContactClick(userId: String) {
        DbService.daoSession.friendDao
                .queryBuilder()
                .where(FriendDao.Properties.ToFcid.eq(userId))
                .unique()
                ?.apply {
                    mStore.getSummary(roomId)?.also {
                        if (!mSelectedList.contains(it)) {
                            mSelectedList.add(it)
                        } else {
                            mSelectedList.remove(it)
                        }
                    }
                }
    }

    /**
     * Toggles the group's room summary in the shared list: it is added if missing and removed if
     * already there.
     */
    override fun onGroupClick(roomId: String) {
        mStore.getSummary(roomId)?.also {
            if (!mSelectedList.contains(it)) {
                mSelectedList.add(it)
            } else {
                mSelectedList.remove(it)
            }
        }
    }

    /**
     * Runs the search again with the matched string and onlyGroups set, which only the contact
     * search receives; the group search still runs.
     */
    override fun onMoreClicked(filterType: String, matchedString: String) {
        filterData(matchedString, true)
    }

}
