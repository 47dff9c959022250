/*
 * Searches people by name, restricted to one organization, and lists the matches. Typed text is
 * debounced and passed to filterData, and the keyboard search action calls it directly. filterData
 * cancels any earlier request, then either reads external users from the local database or calls
 * the remote staff search. It keeps only users whose organization name, looked up by fcid,
 * contains the organization name passed in the intent. Matches go to the adapter; when nothing
 * matches, the status layout shows an empty hint with the query highlighted.
 */
package com.syvonix.finochat.finocontacts.contact.organization.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.organization.adapter.OrganizationSearchAdapter
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.model.contact.FriendAdding
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.utility.utils.showSoftInput
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import kotlinx.android.synthetic.main.finocontancts_activity_organization_search.*
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

@SuppressLint("CheckResult")
class OrganizationSearchActivity : BaseActivity() {

    companion object {
        /**
         * A longer query is cut in the empty hint: a 12-character query shows its first 10
         * characters followed by the ellipsis string.
         */
        private const val MAX_DISPLAY_LENGTH = 10
        private const val EXTRA_CONTACT_TYPE = "EXTRA_CONTACT_TYPE"
        private const val EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID"

        /**
         * Does nothing for a null activity; the three extras are read back on every search in
         * filterData, with the organization name under the literal key "org_name".
         */
        fun start(activity: Activity?, contactsType: String, contactId: String?, orgName: String) {
            if (activity == null) {
                return
            }
            activity.startActivity(
                Intent(activity, OrganizationSearchActivity::class.java)
                    .putExtra(EXTRA_CONTACT_ID, contactId)
                    .putExtra(EXTRA_CONTACT_TYPE, contactsType)
                    .putExtra("org_name", orgName)
            )
        }
    }

    private lateinit var mAdapter: OrganizationSearchAdapter
    /**
     * Built on first access around the list so that it can switch between the results and the
     * no-result layout; the lazy delegate does no locking.
     */
    private val mStatusManager: StatusLayoutManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(list)
            .setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
            .build()
    }

    /**
     * One span instance is reused for every empty hint, each time applied to a freshly built
     * SpannableStringBuilder.
     */
    private val colorSpan: ForegroundColorSpan by lazy(LazyThreadSafetyMode.NONE) {
        ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(this, R.color.color_4285f4))
    }

    /**
     * Holds the current search so that a newer query can cancel it before starting its own.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontancts_activity_organization_search)
        initToolBar(findViewById(R.id.toolbar))

        initRecyclerView()
        initFinishBtn()
        initEditText()
    }

    private fun initEditText() {
        // The focus request and keyboard are posted with a 200 ms delay rather than run straight
        // away in onCreate.
        et_search.postDelayed(
            {
                et_search.requestFocus()
                showSoftInput(et_search)
            },
            200L
        )


        // Returning true consumes the search action; any other action returns false and keeps its
        // default handling.
        et_search.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                filterData(et_search.text)
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        // Only a pause of 400 ms after the last change triggers a search, and the subscription
        // ends at the DESTROY lifecycle event.
        RxTextView.textChanges(et_search)
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .switchMap { Observable.just(it) }
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe { name ->
                filterData(name)
            }
    }

    private fun initFinishBtn() {
        finish.setOnClickListener {
            finish()
        }
    }

    private fun initRecyclerView() {
        mAdapter = OrganizationSearchAdapter(this)
        list.layoutManager = LinearLayoutManager(this).apply {
            orientation = RecyclerView.VERTICAL
        }
        list.adapter = mAdapter
    }

    /**
     * 设置查询无结果提示
     *
     * @param name 查询名称
     */
    private fun setEmptyHint(name: CharSequence) {
        val content = if (name.length > MAX_DISPLAY_LENGTH) {
            name.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses)
        } else {
            name
        }
        // The formatted string embeds the possibly shortened query, and the highlight below is
        // found from the quotes in this text.
        val emptyString = getString(R.string.find_no_relative_results, content)
        val text = SpannableStringBuilder(emptyString)
        text.setSpan(
            colorSpan,
            emptyString.indexOf("\"") + 1, emptyString.lastIndexOf("\""), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = text
        mStatusManager.showEmptyLayout()
    }

    private fun filterData(name: CharSequence?) {
        // Disposing first stops results from an older query arriving after this one starts.
        disposable?.dispose()

        // A null or blank query clears the list and shows the normal layout without making any
        // request.
        if (name.isNullOrBlank()) {
            mStatusManager.showSuccessLayout()
            mAdapter.removeAll()
            return
        }

        // The local branch hides this indicator itself, while the remote branch drives it through
        // onLoading.
        loadingView.visibility = View.VISIBLE

        val contactsType = intent.getStringExtra(EXTRA_CONTACT_TYPE)
        val contactId = intent.getStringExtra(EXTRA_CONTACT_ID)
        val orgName = intent.getStringExtra("org_name")
        // This exact contact id selects the local external-contacts path instead of the server
        // search.
        if (contactId == "com.syvonix.ExternalContacts.REQ") {
            // Loads every stored external user and converts each to a FriendAdding of fcid and
            // name before filtering.
            disposable = Observable.fromCallable { DbService.daoSession.externalUserDao.queryBuilder().list() }.bindToLifecycle(this)
                .map { list -> list.map { FriendAdding(it.fcid, it.name) } }
                .asyncIO()
                .subscribe({ users ->
                    if (users.isEmpty()) {
                        loadingView.visibility = View.GONE
                        setEmptyHint(name)
                    } else {
                        val matchingUsers = arrayListOf<FriendAdding>()
                        users.forEach {
                            // Name matching is a case-sensitive substring test, so "Ann" matches
                            // "Anna" but not "anna".
                            if (it.name.contains(name.toString())) {
                                val organizationName = AppUtils.getOrganizationName(it.fcid)
                                // A user is kept only when both the name test and this
                                // organization substring test pass.
                                if (organizationName.contains(orgName)) {
                                    matchingUsers.add(it)
                                }
                            }
                        }

                        loadingView.visibility = View.GONE
                        if (matchingUsers.isEmpty()) {
                            setEmptyHint(name)
                        } else {
                            mStatusManager.showSuccessLayout()
                            // Matches are added to the adapter; the list was cleared only when the
                            // query was blank.
                            mAdapter.addAll(matchingUsers)
                        }
                    }
                }, {
                    // On error the indicator is hidden, the stack trace is printed, and the list
                    // is left as it was.
                    loadingView.visibility = View.GONE
                    (it as java.lang.Throwable).printStackTrace()
                })
        } else {
            // A missing contact id is sent as "-1"; the server does the name matching, so this
            // branch filters only by organization.
            disposable = contactsApi.searchStaff(name.toString(), contactsType, contactId ?: "-1")
                .asyncIO().bindToLifecycle(this)
                .onLoading { loadingView.visibility = if (it) View.VISIBLE else View.GONE }
                .subscribe({ users ->
                    if (users.isEmpty()) {
                        setEmptyHint(name)
                    } else {
                        val matchingUsers = arrayListOf<FriendAdding>()
                        users.forEach {
                            val organizationName = AppUtils.getOrganizationName(it.fcid)
                            val organizationName1 = AppUtils.getOrganizationName(it.fcid)
                            // Same organization substring rule as the local branch, applied to
                            // each user the server returned.
                            if (organizationName1.contains(orgName)) {
                                matchingUsers.add(it)
                            }
                        }

                        if (matchingUsers.isEmpty()) {
                            setEmptyHint(name)
                        } else {
                            mStatusManager.showSuccessLayout()
                            mAdapter.addAll(matchingUsers)
                        }
                    }
                }, { (it as java.lang.Throwable).printStackTrace() })
        }
    }
}
