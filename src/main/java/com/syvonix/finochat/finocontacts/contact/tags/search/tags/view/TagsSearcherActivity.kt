/*
 * Lets the user search all tags fetched from the contacts API and hands a selection list back to
 * the screen that opened it. The caller passes the selected tags through startForResult. That list
 * is read lazily from the intent, given to the adapter, and returned on finish or back. onCreate
 * wires the views and loads every tag into mNetworkList, then debounced keystrokes call
 * filterData, which filters a copy off the main thread and shows either matches or a "no result"
 * message. When a screen returns a result with REQUEST_CODE, a renamed tag in the selection is
 * swapped and the tag list is reloaded and filtered again.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.tags.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.getContactsApi
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools.TagResultComparator
import com.syvonix.finochat.finocontacts.contact.tags.search.tags.adapter.TagsSearcherAdapter
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.views.ClearableEditText
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager
import org.gallarel.androidsdk.util.Log

class TagsSearcherActivity : BaseActivity() {

    companion object {

        const val TAG = "TagsSearcherActivity"

        /**
         * Key under which finishSelecting returns the selection list, so the caller reads the
         * result with this constant.
         */
        const val EXTRA_RESULT = "EXTRA_TAGS_RESULT_DATA"

        private const val EXTRA_DATA = "EXTRA_DATA"

        /**
         * A keyword longer than this is cut in the "no result" message, e.g. 12 characters become
         * the first 10 plus the ellipsis string.
         */
        private const val MAX_DISPLAY_LENGTH = 10

        /**
         * Handed to the adapter; onActivityResult reacts only to results carrying this code, not
         * to the code the caller chose in startForResult.
         */
        private const val REQUEST_CODE = 2321

        fun startForResult(activity: BaseActivity, users: ArrayList<TagResult>, requestCode: Int) {
            val intent = Intent(activity, TagsSearcherActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_DATA, users)
            activity.startActivityForResult(intent, requestCode)
        }

    }

    /**
     * The adapter gets the same list object that finishSelecting returns and onActivityResult
     * edits.
     */
    private val mAdapter: TagsSearcherAdapter by lazy {
        TagsSearcherAdapter(this, REQUEST_CODE, mSelectedList)
    }

    private lateinit var mStatusManager: StatusLayoutManager

    /**
     * Lazy because the intent can only be read once the activity exists; the one instance is kept
     * for the whole screen.
     */
    private val mSelectedList by lazy {
        intent.getParcelableArrayListExtra<TagResult>(EXTRA_DATA)
    }

    /**
     * Full sorted tag cache; filterData searches it and the reload in onActivityResult replaces
     * its contents.
     */
    private val mNetworkList = arrayListOf<TagResult>()

    private val colorBlue by lazy {
        ContextCompat.getColor(this, R.color.color_4285f4)
    }

    /**
     * One span instance is reused for every "no result" message.
     */
    private val colorSpan by lazy {
        ForegroundColorSpan(colorBlue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_result_tags_searcher)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        initToolBar(toolbar)
        findViewById<TextView>(R.id.finish).setOnClickListener {
            finishSelecting()
        }
        // textChanges emits the current text at once, but the debounce delays it 400 ms on the
        // main thread, so filterData runs only after initStatusManager has set mStatusManager.
        initEditText()
        initStatusManager()
        initRecyclerView()
        // Loads asynchronously; a search made before it finishes filters an empty list.
        initData()
    }

    /**
     * Back returns RESULT_OK with the selection instead of cancelling.
     */
    override fun onBackPressed() {
        finishSelecting()
    }

    private fun finishSelecting() {
        val intent = Intent().putParcelableArrayListExtra(EXTRA_RESULT, mSelectedList)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initData() {
        // Work runs on the io scheduler and results arrive on the main thread, so mNetworkList is
        // only changed on the main thread.
        getContactsApi()
            .getAllTags(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ tagsList ->
                tagsList.sys?.let { mNetworkList.addAll(it) }
                tagsList.cust?.let { mNetworkList.addAll(it) }
                // System tags are added before custom ones, then the comparator sets the final
                // order; this first load neither clears the list nor re-filters.
                Collections.sort(mNetworkList, TagResultComparator())
            }, {
                Log.e(TAG, "initData", it)
            })
    }

    private fun initEditText() {
        findViewById<ClearableEditText>(R.id.et_search)
            .textChanges()
            .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .switchMap {
                // Passes each value through unchanged.
                Observable.just(it)
            }
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribe { keyWord ->
                filterData(keyWord)
            }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    private fun initStatusManager() {
        val builder = StatusLayoutManager.Builder(findViewById(R.id.recyclerView))
        builder.setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
        mStatusManager = builder.build()
    }

    private fun filterData(keyWord: CharSequence?) {
        // A blank keyword clears the results and shows the normal layout instead of the "no
        // result" message.
        if (keyWord.isNullOrBlank()) {
            mStatusManager.showSuccessLayout()
            mAdapter.refreshData(emptyList())
            return
        }
        // Filters a copy, so a reload that clears mNetworkList on the main thread does not disturb
        // iteration on the computation thread.
        Observable.fromIterable(ArrayList(mNetworkList))
            .bindUntilEvent(this, ActivityEvent.DESTROY)
            .subscribeOn(Schedulers.computation())
            .filter {
                // Case-sensitive substring match; tags whose name is null are dropped.
                it.tag?.contains(keyWord.toString()) ?: false
            }
            .observeOn(AndroidSchedulers.mainThread())
            .toList()
            .subscribe({
                if (it.isEmpty()) {
                    val keyWordShort = if (keyWord.length > MAX_DISPLAY_LENGTH) {
                        keyWord.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses)
                    } else {
                        keyWord
                    }
                    val noResultText = getString(R.string.find_no_relative_results, keyWordShort)
                    // The highlight runs from just after the first double quote to the last one,
                    // so it depends on the string resource quoting the keyword.
                    val spanStrBuilder = SpannableStringBuilder(noResultText)
                    // Highlight the quoted keyword inside the "no result" message
                    spanStrBuilder.setSpan(
                        colorSpan,
                        noResultText.indexOf("\"") + 1,
                        noResultText.lastIndexOf("\""),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The message is set on the empty layout's text view before that layout is
                    // shown.
                    mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = spanStrBuilder
                    mStatusManager.showEmptyLayout()
                } else {
                    mStatusManager.showSuccessLayout()
                    mAdapter.refreshData(it)
                }
            }, {
                // On error the empty layout is shown without updating its text, so the previous
                // message remains.
                mStatusManager.showEmptyLayout()
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK with REQUEST_CODE are ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE -> {
                        if (data != null) {
                            val originTagName = data.getStringExtra("OLD_TAG_NAME")
                            val tagName = data.getStringExtra("NEW_TAG_NAME")
                            // A lookup key with no users; whether it finds the selected tag
                            // depends on TagResult's equality.
                            val oldTagResult = TagResult(originTagName, null, TagResult.TAG_RESULT_TYPE_CUST)
                            // The selection changes only if the old tag was selected, but the
                            // reload below happens either way.
                            if (mSelectedList.contains(oldTagResult)) {
                                mSelectedList.remove(oldTagResult)
                                // The renamed tag is appended at the end, not at the old position,
                                // and carries the returned user list.
                                val tagResult = TagResult(tagName, data.getParcelableArrayListExtra("NEW_USER_LIST"), TagResult.TAG_RESULT_TYPE_CUST)
                                mSelectedList.add(tagResult)
                            }
                            getContactsApi()
                                .getAllTags(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                                .bindToLifecycle(this)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ tagsList ->
                                    mNetworkList.clear()
                                    tagsList.sys?.let { mNetworkList.addAll(it) }
                                    tagsList.cust?.let { mNetworkList.addAll(it) }
                                    Collections.sort(mNetworkList, TagResultComparator())
                                    // Filters again with the current search text so the shown
                                    // results reflect the reloaded tags.
                                    filterData(findViewById<ClearableEditText>(R.id.et_search).text)
                                }, {
                                    Log.e(TAG, "onActivityResult", it)
                                })
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
