/*
 * An activity for searching contacts and groups to forward a message to. Text entered in the
 * search field starts a search either after a 700 ms pause or when the search key is pressed, and
 * both paths call loadAll. loadAll streams contact results and then group results, drops the
 * signed-in user, and then shows either the list or a highlighted "no results" hint. Tapping a
 * result takes the BaseForwardModel that start placed in the launching intent, sets the chosen
 * contact or room on it, and opens ForwardConfirmFragment. Only one search is active at a time,
 * because searchDisposable is disposed before each new one begins.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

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
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.SearchAdapter
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.ContactSearchResult
import com.syvonix.finochat.finocontacts.contact.forward.model.FilterType
import com.syvonix.finochat.finocontacts.contact.forward.utils.SearchService
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.LoadingView
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.showSoftInput
import com.syvonix.utility.views.ClearableEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.gallarel.androidsdk.util.Log

import java.util.concurrent.TimeUnit

class ForwardSearcherActivity : BaseActivity(), SearchAdapter.MoreClickListener,
    SearchAdapter.OnItemClickListener {

    /**
     * Resolved from the theme on first use, and this one span object is reused for every empty
     * hint.
     */
    private val colorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(attrColor(R.attr.TP_color_normal))
    }

    /**
     * Only read from showEmptyHint, which runs in a main-thread completion callback, so no lazy
     * locking is used.
     */
    private val mEmptyTipsView by lazy(LazyThreadSafetyMode.NONE) {
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text)
    }

    /**
     * Wraps the result list so the screen can switch between the list and the no-result layout.
     */
    private val mStatusManager: StatusLayoutManager by lazy(LazyThreadSafetyMode.NONE) {
        StatusLayoutManager.Builder(findViewById<RecyclerView>(R.id.rv_search_result)).apply {
            setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
        }.build()
    }

    private lateinit var searchAdapter: SearchAdapter

    /**
     * The most recent search subscription, disposed when a newer search starts so stale results
     * are not merged or shown.
     */
    private var searchDisposable: Disposable? = null
    
    @FilterType
    var filterType: String = "none"

    @SuppressLint("CheckResult")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.finocontacts_activity_forward_searcher)

        initToolBar(findViewById<Toolbar>(R.id.toolbar))

        // The activity serves as the adapter's item-click and "more" listener, so adapter taps
        // come back to the handlers below.
        searchAdapter = SearchAdapter(this, this)
        searchAdapter.setHasStableIds(true)
        searchAdapter.moreClickListener = this

        findViewById<RecyclerView>(R.id.rv_search_result).apply {
            layoutManager = LinearLayoutManager(this@ForwardSearcherActivity)
        }.adapter = searchAdapter

        // 输入停顿 700ms 后自动搜索，页面销毁时解除订阅
        RxTextView.textChanges(findViewById<ClearableEditText>(R.id.et_search))
            .debounce(700, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .subscribe {
                // Input that trims to empty, such as "   ", never searches, so clearing the field
                // leaves the last results on screen.
                loadAll(it.toString())
            }

        // The search key runs the trimmed query at once instead of waiting for the debounce. If
        // the debounce fires later with the same text, that second loadAll disposes the first one.
        findViewById<ClearableEditText>(R.id.et_search).setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Observable.fromArray(v.text.trim())
                    .filter { it.isNotEmpty() }
                    .subscribe {
                        loadAll(it.toString())
                    }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        showSoftInput(findViewById<ClearableEditText>(R.id.et_search))
    }

    override fun onContactClick(userId: String) {
        // Looks for a friend row whose ToFcid equals the tapped id, and unique() yields null when
        // none exists.
        val friend = DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(userId)).unique()

        if (null == friend) {
            Toast.makeText(this, "请先添加好友", Toast.LENGTH_SHORT).show()

        } else {
            // The model placed by start is updated so that the tapped user is its only contact
            // before the confirmation sheet opens.
            val baseForwardModel = intent
                .getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL)
            baseForwardModel.setContacts(arrayListOf(userId))
            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, baseForwardModel)
        }
    }

    override fun onGroupClick(roomId: String) {
        val baseForwardModel = intent
            .getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL)
        // A group target needs no friend check; its room id is set directly on the forwarded
        // model.
        baseForwardModel.setRoom(roomId)
        ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, baseForwardModel)
    }

    /**
     * load All search results and combine them
     */
    private fun loadAll(filterString: String, isSearchMore: Boolean = false) {
        // concat subscribes to groups only after contacts complete, so contact results always come
        // before group results in the list.
        findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
        val contactResults = SearchService.contactObservable(filterString, isSearchMore)
        val groupResults = SearchService.groupsObservable(filterString)
        val list = mutableListOf<BaseSearchResult>()
        // Cancels the previous search first; without this, two searches could both add to their
        // lists and overwrite the adapter in an unpredictable order.
        searchDisposable?.dispose()
        val disposable = Observable.concat(contactResults, groupResults)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // 搜索自身不加入列表
                val filterList = it.filterNot {
                    // Every emitted batch is filtered, so the signed-in user never appears among
                    // the contact results.
                    it is ContactSearchResult && it.userId == ServiceFactory.getInstance()
                        .getSessionManager().currentSession?.myUserId
                }
                list.addAll(filterList)
            }, {
                Log.e(TAG, it.localizedMessage)
            }, {
                findViewById<LoadingView>(R.id.loadingView).visibility = View.GONE
                // Completion runs once both sources finish, and only then is the list shown or the
                // empty hint displayed.
                if (list.isEmpty()) {
                    showEmptyHint(filterString)
                } else {
                    mStatusManager.showSuccessLayout()
                    searchAdapter.setData(list)
                    // 加载出结果后收起软键盘
                    hideSoftInput()
                }
            })
        searchDisposable = disposable
        // Also tracked by onDestroyDisposer, so a search still running is disposed when the
        // activity is destroyed.
        onDestroyDisposer.add(disposable)
    }

    private fun showEmptyHint(filterString: String?) {
        // Keys longer than 10 characters are shortened. For example, "abcdefghijkl" (12 chars) is
        // shown as "abcdefghij" followed by the ellipses string.
        val displayKey = when {
            filterString == null -> ""
            filterString.length > MAX_FILTER_KEYWORD_LENGTH -> filterString.substring(
                0,
                MAX_FILTER_KEYWORD_LENGTH
            ) + getString(R.string.ellipses)
            else -> filterString
        }
        val string = getString(R.string.find_no_relative_results_type, displayKey)
        val spannableStringBuilder = SpannableStringBuilder(string)
        // The colour covers the text between the first and the last double quote of the formatted
        // message, which is the quoted keyword.
        spannableStringBuilder.setSpan(colorSpan, string.indexOf("\"") + 1,
            string.lastIndexOf("\""), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mEmptyTipsView.text = spannableStringBuilder
        mStatusManager.showEmptyLayout()
    }

    private fun typeToStr(@FilterType type: String?): String {
        return when (type) {
            "chat" -> getString(R.string.chat)
            "contact" -> getString(R.string.contact)
            else -> "内容"
        }
    }

    /**
     * "More" runs the search again for the matched text with isSearchMore set, and the new results
     * replace the whole list.
     */
    override fun onMoreClicked(filterType: String, matchedString: String) {
        loadAll(matchedString, true)
    }

    companion object {
        private const val TAG = "ForwardSearcherActivity"
        private const val FORWARD_KEY_BASE_MODEL = "FORWARD_KEY_BASE_MODEL"
        private const val MAX_FILTER_KEYWORD_LENGTH = 10
        /**
         * Puts the payload under the key that the click handlers read, and starts the activity for
         * a result using the caller's request code.
         */
        fun start(activity: Activity, requestCode: Int, payload: BaseForwardModel) {
            val intent = Intent(activity, ForwardSearcherActivity::class.java)
                .putExtra(FORWARD_KEY_BASE_MODEL, payload)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
