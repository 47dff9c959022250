/*
 * Shows the current user's tags in a list with an alphabet sidebar for jumping to letter groups.
 * onCreate binds the adapter, then wires the create button and the sidebar; refreshData fetches
 * and sorts the tags, switches between the list and the empty tip, fills the adapter, and rebuilds
 * the sidebar letters through updatePinYinList. A reload happens after a successful return from
 * the tag creation screen and whenever onRefresh from TagsBrowserCallback is called. mPinyinList
 * is rebuilt from scratch on each load.
 */
package com.syvonix.finochat.finocontacts.contact.tags.browser.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finocontacts.contact.tags.browser.adapter.TagsBrowserAdapter
import com.syvonix.finochat.finocontacts.contact.tags.browser.model.TagsBrowserCallback
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools.TagResultComparator
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.SideBar
import com.jakewharton.rxbinding2.view.clicks
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import kotlinx.android.synthetic.main.finocontacts_activity_tag.*

import java.util.concurrent.TimeUnit

class TagsBrowserActivity : BaseActivity(), TagsBrowserCallback {

    /**
     * Sidebar letters in order of first appearance in the sorted tags, with no duplicates.
     */
    private val mPinyinList = ArrayList<String>()
    /**
     * Matches one uppercase ASCII letter, so lowercase or symbol initials get no entry of their
     * own.
     */
    private val mRegex = "[A-Z]".toRegex()
    private lateinit var mAdapter: TagsBrowserAdapter

    companion object {
        /**
         * onActivityResult reloads only for this code together with RESULT_OK.
         */
        const val REQUEST_CODE = 0x200

        fun start(activity: Activity?) {
            if (activity == null) {
                return
            }
            val intent = Intent(activity, TagsBrowserActivity::class.java)
            activity.startActivity(intent)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_tag)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        setTitle(R.string.tag)
        // This must be set before refreshData runs, because the subscription calls
        // mAdapter.setData.
        mAdapter = TagsBrowserAdapter(this)
        mTagsGroup.layoutManager = LinearLayoutManager(this)
        mTagsGroup.adapter = mAdapter
        refreshData()

        // throttleFirst ignores clicks for two seconds after one is taken, so a double tap opens a
        // single create screen.
        mCreateButton.clicks().compose(bindToLifecycle())
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                TagManagerActivity.startCreateForResult(this, REQUEST_CODE)
            }

        sidebar.setTextView(dialog)
        sidebar.setSorted(true)
        sidebar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                val char = s[0]
                // '·' is the catch-all entry that updatePinYinList may add, and it scrolls to the
                // first row.
                if (char == '·') {
                    (mTagsGroup.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        0,
                        0
                    )
                } else {
                    val charPosition = mAdapter.getPositionByChar(char)
                    // A negative position is ignored, and the list stays where it is.
                    if (charPosition >= 0) {
                        (mTagsGroup.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                            charPosition,
                            0
                        )
                    }
                }
            }

        })
    }

    @SuppressLint("CheckResult")
    private fun refreshData() {
        // Requires a current session, and the !! throws if there is none.
        val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
        contactsApi.getAllTags(userId)
            .bindToLifecycle(this)
            .map {
                // A null cust falls through to an empty list on the return line.
                val tags = it.cust?.sortedWith(TagResultComparator())?.toMutableList()
                // The sorted copy is not used; the list keeps the TagResultComparator order
                tags?.sortedWith(Comparator { o1, o2 -> o2.letter[0].compareTo(o1.letter[0]) })
                tags ?: emptyList<TagResult>()
            }
            .asyncIO()
            .subscribe({
                // An empty result still reaches setData and updatePinYinList, so old rows and
                // sidebar letters are cleared.
                if (it == null || it.isEmpty()) {
                    emptyTips.visibility = View.VISIBLE
                    mTagsGroup.visibility = View.GONE
                } else {
                    emptyTips.visibility = View.GONE
                    mTagsGroup.visibility = View.VISIBLE
                }
                mAdapter.setData(it)
                updatePinYinList(it)
            }, {
                // A failed request leaves the list and sidebar showing their previous content.
                Toast.makeText(this@TagsBrowserActivity, "网络异常，请稍后再试", Toast.LENGTH_SHORT)
                    .show()

            }, {

            })
    }

    override fun onRefresh() {
        refreshData()
    }


    /**
     * Example with first letters "#", "A", "a", "B", "A": "#" fails the regex while the list is
     * empty, so "·" is added. "A" is added. "a" is dropped because the list is no longer empty.
     * "B" is added. The second "A" is a duplicate. The result is ·, A, B. "·" appears only when a
     * non-matching initial comes before every uppercase one.
     */
    private fun updatePinYinList(list: List<TagResult>?) {

        mPinyinList.clear()
        sidebar.clear()
        if (list.isNullOrEmpty()) {
            // The sidebar is redrawn after clearing, so no old letters remain while it is hidden.
            sidebar.invalidate()
            sidebar.visibility = View.GONE
            return
        }

        list.forEach {
            // Blank or null letters are skipped before letter[0] is read, which avoids an index
            // error.
            if (it.letter.isNullOrBlank()) {
                return@forEach
            }
            val letter = it.letter[0].toString()
            if (mRegex.containsMatchIn(letter) && !mPinyinList.contains(letter)) {
                mPinyinList.add(letter)
            } else if (mPinyinList.isEmpty()) {
                mPinyinList.add("·")
            }
        }
        sidebar.clear()
        if (mPinyinList.isEmpty()) {
            sidebar.visibility = View.GONE
        } else {
            mPinyinList.forEach {
                sidebar.add(it)
            }
            sidebar.visibility = View.VISIBLE
            sidebar.invalidate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Other request codes leave the list as it is.
        when (requestCode) {
            REQUEST_CODE -> {
                refreshData()
            }
        }
    }
}
