/*
 * A keyword search screen for staff, whose results are listed as possible new friends. Typing
 * starts a search once the text has stopped changing for 800 ms. The keyboard's done action starts
 * one at once. Both paths go through search(), which clears the list for a blank keyword, or else
 * queries contactsApi.searchStaff on an IO thread while loadingView is shown. It then fills the
 * adapter or shows an empty layout that quotes the keyword. mStatusManager and colorSpan are built
 * lazily, so they are first created after setContentView.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.adding.adapter.FriendAddingAdapter
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.showSoftInput

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent

import io.reactivex.functions.Predicate

import kotlinx.android.synthetic.main.finocontacts_activity_add_friend.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import java.util.concurrent.TimeUnit

class FriendAddingActivity : BaseActivity() {

    companion object {
        private const val LOG = "FriendAddingActivity"

        /**
         * Keywords longer than this are cut in the empty hint; a 14-character keyword shows its
         * first 10 characters followed by the ellipsis string.
         */
        private const val MAX_DISPLAY_LENGTH = 10

        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FriendAddingActivity::class.java))
        }
    }

    private lateinit var mAdapter: FriendAddingAdapter

    /**
     * Wraps rv_search_result, so it must not be touched before setContentView; search() is its
     * first user.
     */
    private val mStatusManager: StatusLayoutManager by lazy {
        StatusLayoutManager.Builder(rv_search_result).apply {
            setEmptyLayout(R.layout.finocontacts_layout_users_preview_searcher_no_result)
        }.build()
    }

    private val colorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(attrColor(R.attr.TP_color_normal))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_add_friend)
        initToolBar(toolbar)

        // The search runs inside the handled predicate rather than in the subscriber; returning
        // false leaves the editor action unconsumed, so default IME handling still happens.
        RxTextView.editorActionEvents(edt_search, Predicate<TextViewEditorActionEvent> {
            if (it.actionId() == EditorInfo.IME_ACTION_DONE) {
                search()
            }
            false
        }).subscribe()

        // RxBinding emits the current text on subscribe, so after the debounce one search with the
        // initial (blank) text runs, which just clears the list.
        RxTextView.textChangeEvents(edt_search)
            .debounce(800, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                search()
            }

        initListView()
    }

    override fun onResume() {
        super.onResume()
        edt_search.requestFocus()
        showSoftInput(edt_search)
    }

    private fun initListView() {
        mAdapter = FriendAddingAdapter(this, FriendAddingAdapter.NEW_FRIEND)
        rv_search_result.layoutManager = LinearLayoutManager(this)
        rv_search_result.adapter = mAdapter
    }

    private fun search() {
        // Trims every character at or below a space, including control characters, not only
        // whitespace.
        val keyword = edt_search.text.toString().trim { it <= ' ' }
        // A blank keyword resets to an empty list without any network call.
        if (TextUtils.isEmpty(keyword)) {
            mStatusManager.showSuccessLayout()
            mAdapter.removeAll()
            return
        }

        // bindToLifecycle ties the request to the activity's lifecycle; results are observed on
        // the main thread because they update views.
        contactsApi.searchStaff(keyword)
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onLoading {
                loadingView.visibility = if (it) View.VISIBLE else View.GONE
            }
            .subscribe({
                // A null or empty result clears the list and shows the keyword in the empty hint
                // instead of the list.
                if (it == null || it.isEmpty()) {
                    mAdapter.removeAll()
                    setEmptyHint(keyword)
                } else {
                    mStatusManager.showSuccessLayout()
                    mAdapter.addAll(it)
                }
            }, {
                // Failures are only logged; the list and status layout keep whatever they showed
                // before.
                Log.e(LOG, "search(keyword -> $keyword)", it.localizedMessage)
            })

    }

    private fun setEmptyHint(text: CharSequence) {
        //关键字过长时截取并追加省略号
        val dealText = if (text.length > MAX_DISPLAY_LENGTH) {
            (text.subSequence(0, MAX_DISPLAY_LENGTH).toString() + getString(R.string.ellipses))
        } else text
        val textStr = getString(R.string.find_no_relative_users, dealText)
        val spannableStringBuilder = SpannableStringBuilder(textStr)
        //为引号之间的关键字着色
        spannableStringBuilder.setSpan(colorSpan, textStr.indexOf("\"") + 1, textStr.lastIndexOf("\""), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mStatusManager.emptyLayout.findViewById<TextView>(R.id.text).text = spannableStringBuilder
        mStatusManager.showEmptyLayout()
    }
}
