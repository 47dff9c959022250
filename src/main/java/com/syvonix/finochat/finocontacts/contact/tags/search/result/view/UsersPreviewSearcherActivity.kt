/*
 * Lets the user search a list of TagUser by remark and remove entries from it; the list arrives
 * through startForResult. Typed text is debounced and matched against a copy of the list off the
 * main thread. Matches go to UsersPreviewSearcherAdapter, and when nothing matches an empty layout
 * names the query. Removals come back from the adapter through onRemove and change mUsersList.
 * That list is returned under "EXTRA_RESULT" when the user taps finish or presses back.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.result.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.text.isMatched
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.search.result.adapter.UsersPreviewSearcherAdapter
import com.syvonix.finochat.finocontacts.contact.tags.search.result.model.UsersPreviewSearcherCallback
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.utility.views.ClearableEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

class UsersPreviewSearcherActivity : BaseActivity(), UsersPreviewSearcherCallback {

    companion object {
        private const val EXTRA_DATA = "EXTRA_DATA"
        private const val MAX_DISPLAY_LENGTH = 10

        fun startForResult(activity: BaseActivity, users: ArrayList<TagUser>, requestCode: Int) {
            val intent = Intent(activity, UsersPreviewSearcherActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_DATA, users)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private val mAdapter by lazy { UsersPreviewSearcherAdapter(this) }
    /**
     * Read once from the intent, this is the list that removals change and that is returned, and
     * it may be null if the extra is missing.
     */
    private val mUsersList by lazy { intent.getParcelableArrayListExtra<TagUser>(EXTRA_DATA) }
    private lateinit var mStatusManager: StatusLayoutManager
    private val colorBlue by lazy { ContextCompat.getColor(this, R.color.color_4285f4) }
    /**
     * One span instance is reused on each new SpannableStringBuilder built for the no-result
     * message.
     */
    private val colorSpan by lazy { ForegroundColorSpan(colorBlue) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_result_users_searcher)
        findViewById<TextView>(R.id.finish)
            .setOnClickListener { finishSelecting() }

        initEditText()
        // mStatusManager is lateinit and used by filterData, and the 400 ms debounce holds back
        // the first text event until after this line has set it.
        initStatusManager()
        initRecyclerView()
    }

    /**
     * Back is handled like the finish button, so removals are kept and RESULT_OK is set instead of
     * a cancelled result.
     */
    override fun onBackPressed() {
        finishSelecting()
    }

    override fun onRemove(user: TagUser) {
        mUsersList?.remove(user)
    }

    private fun initEditText() {
        RxTextView.textChanges(findViewById<ClearableEditText>(R.id.et_search))
                .debounce(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .switchMap { Observable.just(it) }
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe {
                    filterData(it)
                }
    }

    private fun filterData(str: CharSequence?) {
        // An empty or blank query lists nothing rather than every user.
        if (str == null || str.isBlank()) {
            mStatusManager.showSuccessLayout()
            mAdapter.refreshData(listOf())
            return
        }
        // Filtering runs on an io thread over a copy, so removals made on the main thread
        // meanwhile cannot change the list being iterated.
        val observable = Observable.fromIterable(ArrayList(mUsersList))
        observable.bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeOn(Schedulers.io())
                .filter {
                    it.remark.isMatched(str.toString())
                }
                .observeOn(AndroidSchedulers.mainThread()).toList()
                .subscribe({
                    when {
                        it.isEmpty() -> {
                            // Long queries are cut for display, so with MAX_DISPLAY_LENGTH at 10 a
                            // 13-character query keeps its first 10 characters followed by the
                            // ellipses string.
                            val name = if (str.length > MAX_DISPLAY_LENGTH) {
                                str.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses)
                            } else {
                                str
                            }
                            val res = getString(R.string.find_no_relative_results, name)
                            // The colored range runs from just after the first double quote to the
                            // last one, so the formatted message must wrap the query in double
                            // quotes.
                            val ssb = SpannableStringBuilder(res)

                            // Highlight the quoted search text
                            ssb.setSpan(colorSpan, res.indexOf("\"") + 1, res.lastIndexOf("\""), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = ssb
                            mStatusManager.showEmptyLayout()
                        }
                        else -> {
                            mStatusManager.showSuccessLayout()
                            mAdapter.refreshData(it)
                        }
                    }
                }, {
                    // On an error the empty layout is shown with whatever text it last held.
                    mStatusManager.showEmptyLayout()
                })
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    }

    private fun initStatusManager() {
        mStatusManager = StatusLayoutManager.Builder(findViewById<RecyclerView>(R.id.recyclerView))
                .setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
                .build()
    }

    private fun finishSelecting() {
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("EXTRA_RESULT", mUsersList))
        finish()
    }
}
