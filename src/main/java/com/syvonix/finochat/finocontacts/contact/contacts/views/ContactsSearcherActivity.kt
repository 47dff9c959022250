/*
 * Lets the user search contacts by keyword and either pick several of them or, in business-card
 * mode, pick one, then returns the chosen ids and names to the caller through setResult. Typed
 * text is debounced into filterData, which queries searchApi across the session's rooms and fills
 * ContactsSearcherAdapter. The adapter calls back through OnChangeListener, and those callbacks
 * keep the candidate avatar strip (mCandidatesAdapter) in step with the list's checked rows. The
 * mode comes from EXTRA_STATUS; in business-card mode the candidate strip is hidden and never
 * built.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.views

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsSearcherAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.OnChangeListener
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.SearchRequest
import com.syvonix.finochat.finocontacts.contact.forward.model.searchApi
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.utils.hideSoftInput
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.finocontacts_activity_contacts_searcher.*
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class ContactsSearcherActivity : BaseActivity(), OnChangeListener {

    /**
     * Read once from the launching intent; defaults to true when the extra is absent.
     */
    private val isStrangerSelectable: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(EXTRA_IS_STRANGER_SELECTABLE, true)
    }

    /**
     * Defaults to 0 when absent. It is compared with
     * SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD to switch between business-card
     * and multi-select behaviour.
     */
    private val mStatus by lazy(LazyThreadSafetyMode.NONE) {
        intent.getIntExtra(EXTRA_STATUS, 0)
    }
    /**
     * Ids of users already joined, copied from the intent in initCandidateView and handed to the
     * search adapter.
     */
    private val mJoined = ArrayList<String>()
    /**
     * Subscription of the search in flight. filterData disposes it before starting another, so a
     * slow reply to an older keyword cannot overwrite newer results.
     */
    private var mSearchDisposable: Disposable? = null
    private lateinit var mAdapter: ContactsSearcherAdapter
    /**
     * Assigned only in initCandidateView, after the business-card check. For that reason
     * isSelected and the finish button test the mode before touching it.
     */
    private lateinit var mCandidatesAdapter: RoomDetailAvatarsAdapter
    /**
     * Built lazily around the result list; setEmptyHint fills in and shows its empty layout.
     */
    private val mStatusManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(list)
            .setDefaultLayoutsBackgroundColor(Color.parseColor("#f5f6f6"))
            .setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result).build()
    }

    private val colorBlue by lazy {
        ContextCompat.getColor(this, R.color.color_4285f4)
    }

    private val colorSpan by lazy {
        ForegroundColorSpan(colorBlue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_contacts_searcher)
        initToolBar(findViewById<View>(R.id.toolbar) as Toolbar)
        // Runs before initUsersList, so mJoined is already filled when it is passed to the
        // adapter.
        initCandidateView()
        initUsersList()
        initEditText()
        initFinishBtn()
    }

    override fun onAdded(userId: String, username: String) {
        mCandidatesAdapter.addMembersWithName(userId, username)
        // The 999 cap goes along with the current members so the container can redraw its button.
        candidateContainer.refreshButtonView(
            mCandidatesAdapter.members,
            MAX_SELECTABLE_USERS_COUNT
        )
    }

    override fun onRemoved(userId: String) {
        mCandidatesAdapter.itemRemove(userId)
        candidateContainer.refreshButtonView(
            mCandidatesAdapter.members,
            MAX_SELECTABLE_USERS_COUNT
        )
    }

    /**
     * In business-card mode no row counts as selected. Otherwise a row is selected exactly when
     * its id is in the candidate strip.
     */
    override fun isSelected(userId: String): Boolean {
        if (mStatus == SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD) {
            return false
        }
        return mCandidatesAdapter.members.contains(userId)
    }

    private fun initUsersList() {
        mAdapter = ContactsSearcherAdapter(this, mJoined, this, isStrangerSelectable, mStatus)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = mAdapter
        // Clears the skip-drawing flag so the RecyclerView's own onDraw runs.
        list.setWillNotDraw(false)
    }

    @SuppressLint("CheckResult")
    private fun initEditText() {
        // RxBinding's textChanges also emits the current text on subscribe. Debounced at 400 ms,
        // typing "ab" then "abc" within that window delivers only "abc". The subscription ends at
        // DESTROY.
        RxTextView.textChanges(et_search)
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .switchMap { Observable.just(it) }
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe { filterData(it) }
    }

    @Suppress("CheckResult")
    private fun filterData(sequence: CharSequence?) {
        // Cancel the previous search first, even when the new text is blank.
        mSearchDisposable?.dispose()
        // Blank input, including whitespace only, sends no request. It hides loading, shows the
        // normal layout and empties the list.
        if (sequence.isNullOrBlank()) {
            loadingView.visibility = View.GONE
            mStatusManager.showSuccessLayout()
            mAdapter.removeAll()
            return
        }
        loadingView.visibility = View.VISIBLE

        // Throws if there is no current session.
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        // Every room id in the local store is sent, so the search covers those rooms.
        val roomIds = session.dataHandler.store.rooms.map { it.roomId }
        val request = SearchRequest(type = 4, keyWord = sequence.toString(), rooms = roomIds)
        // Each reply's contactInfo items are flattened, turned into ContactSearchResult with the
        // matched part of the name (empty string when getMatchedString gives null), and gathered
        // by toList into one list. The adapter therefore gets the whole result in a single
        // setData. A null data field throws inside the chain and reaches the error handler.
        mSearchDisposable = searchApi.getSearchData(request)
            .flatMap { Observable.fromIterable(it.data!!.contactInfo) }
            .map {
                ContactSearchResult(
                    getMatchedString(it.name, sequence.toString()) ?: "",
                    it.name, it.tags, it.fcid, false
                )
            }
            .toList()
            .toObservable()
            .bindToLifecycle(this)
            .asyncIO()
            .onLoading {
                // onLoading drives the spinner for the lifetime of this request.
                if (it) {
                    loadingView.visibility = View.VISIBLE
                } else {
                    loadingView.visibility = View.GONE
                }
            }
            .subscribe({ list ->
                if (list.isEmpty()) {
                    setEmptyHint()
                } else {
                    mStatusManager.showSuccessLayout()
                    mAdapter.setData(list)
                }
            }, {
                (it as java.lang.Throwable).printStackTrace()
                // Failures are only logged. The list keeps whatever it showed before.
                Log.e("ContactsSearcherActivity", "filterData, searchApi.getSearchData", it)
            })
    }

    private fun initCandidateView() {
        if (mStatus == SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD) {
            candidateContainer.visibility = View.GONE
            return
        }
        // These extras are written by startForResult.
        mJoined.addAll(intent.getStringArrayListExtra(EXTRA_LIST_JOINED_USERS))
        val listSelectedUserIds = intent.getStringArrayListExtra(EXTRA_LIST_SELECTED_USER_IDS)
        val listSelectedUserNames = intent.getStringArrayListExtra(EXTRA_LIST_SELECTED_USER_NAMES)
        mCandidatesAdapter = RoomDetailAvatarsAdapter(this)
        // Names are paired with ids by index, so the names list must be at least as long as the
        // ids list.
        listSelectedUserIds.forEachIndexed { index, userId ->
            mCandidatesAdapter.addMembersWithName(userId, listSelectedUserNames[index])
        }
        candidateContainer.refreshButtonView(
            mCandidatesAdapter.itemCount,
            MAX_SELECTABLE_USERS_COUNT
        )
        candidateContainer.setAdapter(mCandidatesAdapter)
        mCandidatesAdapter.onItemClickListener =
            object : RoomDetailAvatarsAdapter.OnItemClickListener {
                override fun onItemClick(
                    userId: String?,
                    position: Int
                ) {
                    // Tapping an avatar drops that user. The whole search list is then refreshed
                    // so its checked state, read through isSelected, is redrawn.
                    if (userId != null) {
                        onRemoved(userId)
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        // The confirm button exists only outside business-card mode.
        initConfirmBtn()
    }

    private fun initConfirmBtn() {
        candidateContainer.setButtonListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The map's entries are split into two parallel lists, so index i of ids and index
                // i of names describe the same user.
                val map = mCandidatesAdapter.membersWithNameMap
                val tempNames = ArrayList<String>()
                val tempIds = ArrayList<String>()
                for ((key, value) in map) {
                    tempIds.add(key)
                    tempNames.add(value)
                }
                hideSoftInput()
                val result = Intent()
                    .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_USERNAME, tempNames)
                    .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_IDS, tempIds)
                    .putExtra(FORWARD_MULTI_FINISHED_SELECTING, true)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        })
    }

    private fun initFinishBtn() {
        // In business-card mode this closes without setting a result. Otherwise it returns the
        // current selection with FINISHED_SELECTING set to false, which the caller can tell apart
        // from a confirm.
        finish.setOnClickListener {
            if (mStatus == SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD) {
                finish()
                return@setOnClickListener
            }
            val map = mCandidatesAdapter.membersWithNameMap
            val tempNames = ArrayList<String>()
            val tempIds = ArrayList<String>()
            for ((key, value) in map) {
                tempIds.add(key)
                tempNames.add(value)
            }
            val result = Intent()
                .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_USERNAME, tempNames)
                .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_IDS, tempIds)
                .putExtra(FORWARD_MULTI_FINISHED_SELECTING, false)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    /**
     * Only business-card mode reacts to a single click. It asks for confirmation with the
     * contact's name. Confirming returns one-element id and name lists with FINISHED_SELECTING
     * true, and Cancel only closes the dialog.
     */
    override fun onSingleClick(userId: String, username: String) {
        if (mStatus == SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD) {
            val tempNames = ArrayList<String>()
            tempNames.add(username)
            val tempIds = ArrayList<String>()
            tempIds.add(userId)
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_send_business_card, tempNames[0]))
                .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                    val result = Intent()
                        .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_USERNAME, tempNames)
                        .putStringArrayListExtra(FORWARD_MULTI_SEARCH_RESULT_IDS, tempIds)
                        .putExtra(FORWARD_MULTI_FINISHED_SELECTING, true)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show()
        }
    }

    private fun setEmptyHint() {
        val result = getString(R.string.no_relevant_results)
        // Overwrites the empty layout's text view before showing it.
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = result
        mStatusManager.showEmptyLayout()
    }

    companion object {
        /**
         * Public keys under which the result intent carries the ids, the names and the finished
         * flag.
         */
        const val FORWARD_MULTI_SEARCH_RESULT_IDS = "FORWARD_MULTI_SEARCH_RESULT_IDS"
        const val FORWARD_MULTI_SEARCH_RESULT_USERNAME = "FORWARD_MULTI_SEARCH_RESULT_USERNAME"
        const val FORWARD_MULTI_FINISHED_SELECTING = "FORWARD_MULTI_FINISHED_SELECTING"
        private const val EXTRA_LIST_JOINED_USERS =
            "EXTRA_LIST_JOINED_USERS"
        private const val EXTRA_LIST_SELECTED_USER_IDS =
            "EXTRA_LIST_SELECTED_USER_IDS"
        private const val EXTRA_LIST_SELECTED_USER_NAMES =
            "EXTRA_LIST_SELECTED_USER_NAMES"
        private const val EXTRA_STATUS = "EXTRA_STATUS"
        private const val EXTRA_IS_STRANGER_SELECTABLE = "EXTRA_IS_STRANGER_SELECTABLE"
        /**
         * Cap passed to the candidate container each time its button is refreshed.
         */
        private const val MAX_SELECTABLE_USERS_COUNT = 999
        private const val MAX_DISPLAY_LENGTH = 10

        /**
         * Packs the arguments into the extras that the lazy fields and initCandidateView read
         * back. The selected id and name lists must line up by index.
         */
        @JvmStatic
        fun startForResult(
            activity: Activity,
            requestCode: Int,
            joinedUserIds: ArrayList<String>,
            selectedUserIds: ArrayList<String>,
            selectedNames: ArrayList<String>,
            isStrangerSelectable: Boolean,
            status: Int
        ) {
            activity.startActivityForResult(
                Intent(activity, ContactsSearcherActivity::class.java)
                    .putStringArrayListExtra(EXTRA_LIST_JOINED_USERS, joinedUserIds)
                    .putStringArrayListExtra(EXTRA_LIST_SELECTED_USER_IDS, selectedUserIds)
                    .putStringArrayListExtra(EXTRA_LIST_SELECTED_USER_NAMES, selectedNames)
                    .putExtra(EXTRA_IS_STRANGER_SELECTABLE, isStrangerSelectable)
                    .putExtra(EXTRA_STATUS, status),
                requestCode
            )
        }
    }
}
