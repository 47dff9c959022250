/*
 * Shows the members of one tag in a list sorted by first letter, with a letter sidebar and a
 * floating letter header pinned over the list. start passes the members and the tag name as
 * extras. onCreate wraps each member, and onLoadComplete then normalises letters while filling the
 * sidebar, sorts the list, hands it to the adapter and only after that wires up the listeners.
 * While scrolling, onScrolled keeps the header on the current letter group and slides it up as the
 * next group arrives.
 */
package com.syvonix.finochat.finocontacts.contact.tags.preview.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.preview.adapter.TagsUserPreviewAdapter
import com.syvonix.finochat.finocontacts.contact.tags.preview.model.TagUsersWrapper
import com.syvonix.finochat.finocontacts.contact.tags.preview.model.TagsUsersWrapperComparator
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.widget.SideBar

import com.jakewharton.rxbinding2.support.v7.widget.RecyclerViewScrollEvent
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import com.trello.rxlifecycle3.android.ActivityEvent

import java.util.Collections

import io.reactivex.functions.Consumer

class TagsUsersPreviewActivity : BaseActivity() {
    private val mAdapter by lazy { TagsUserPreviewAdapter(this) }
    /**
     * The adapter copies this list in setData but shares the same wrapper objects, so the "#"
     * relabelling done here also shows in the adapter.
     */
    private val mWrappers = ArrayList<TagUsersWrapper>()
    /**
     * Tracks the top row last seen by onScrolled, so the header is reset and relabelled only when
     * that row changes.
     */
    private var mLastFirstVisibleItem = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finoactivity_tags_users_preview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        val userList = findViewById<RecyclerView>(R.id.userList)
        userList.layoutManager = LinearLayoutManager(this)
        userList.adapter = mAdapter
        // start only launches with a non-empty list; a missing extra fails at the !! here.
        val data = intent.getParcelableArrayListExtra<TagUser>(EXTRA_DATA)!!
        for (user in data) {
            mWrappers.add(TagUsersWrapper(user))
        }
        val tagName = intent.getStringExtra(EXTRA_TAG_NAME)
        // The title is the tag name followed by the member count, for example "Friends(3)".
        supportActionBar?.title = "${tagName}(${data.size})"

        onLoadComplete()
    }

    private fun addListener() {
        val sidebar = findViewById<SideBar>(R.id.sidebar)
        sidebar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // 该字母首次出现的位置
                val position = mAdapter.getPositionForASCII(s[0].code)
                // A result of -1 means no row has that letter, so the list stays where it is.
                if (position > -1) {
                    val userList = findViewById<RecyclerView>(R.id.userList)
                    val linearLayoutManager = userList.layoutManager as LinearLayoutManager
                    // An offset of 0 puts the group's first row at the very top, under the
                    // floating header.
                    linearLayoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })

        val userList = findViewById<RecyclerView>(R.id.userList)
        // The subscription ends at DESTROY.
        RxRecyclerView.scrollEvents(userList).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(object : Consumer<RecyclerViewScrollEvent> {
            override fun accept(t: RecyclerViewScrollEvent) {
                onScrolled(t.view())
            }
        })
    }

    private fun onLoadComplete() {
        // The sidebar must be filled before sorting, because that step relabels non-letters as
        // "#", and the comparator relies on "#" to sort them last.
        if (mWrappers.isEmpty()) {
            return
        }
        // 填充右侧栏数据
        fillSidebarData(mWrappers)
        // 数据排序
        Collections.sort(mWrappers, TagsUsersWrapperComparator())
        // 通知列表刷新
        mAdapter.setData(mWrappers)
        val catalog = findViewById<TextView>(R.id.catalog)
        catalog.text = mWrappers[0].firstLetter
        // Listeners are added only once data is in place, because both handlers index into the
        // adapter's list.
        addListener()
    }

    private fun fillSidebarData(data: List<TagUsersWrapper>?) {
        if (data == null || data.isEmpty()) {
            return
        }

        val sidebar = findViewById<SideBar>(R.id.sidebar)
        sidebar.clear()
        for (wrapper in data) {
            val firstLetter = wrapper.firstLetter
            // The match covers the whole string, so anything that is not a single A-Z letter, such
            // as a digit, is relabelled "#" on the wrapper itself.
            if ("[A-Z]".toRegex().matches(firstLetter)) {
                sidebar.add(wrapper.firstLetter)
            } else {
                wrapper.firstLetter = "#"
                sidebar.add("#")
            }
        }

        sidebar.invalidate()
    }

    private fun onScrolled(recyclerView: RecyclerView) {
        if (mWrappers.size <= 1) {
            return
        }

        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItem < 0) {
            return
        }
        // nextSectionPosition equals firstVisibleItem + 1 exactly when the row below the top row
        // starts a new letter group.
        val sectionForFirstVisibleItem = mAdapter.getASCIIForPosition(firstVisibleItem)
        val sectionForNextItem = mAdapter.getASCIIForPosition(firstVisibleItem + 1)
        val nextSectionPosition = mAdapter.getPositionForASCII(sectionForNextItem)

        // When a new row reaches the top, the header returns to its resting margin and shows the
        // letter of that row's group.
        if (firstVisibleItem != mLastFirstVisibleItem) {
            val catalogLayoutParams =
                findViewById<TextView>(R.id.catalog).layoutParams as ViewGroup.MarginLayoutParams
            catalogLayoutParams.topMargin = 0
            findViewById<TextView>(R.id.catalog).layoutParams = catalogLayoutParams
            if (mAdapter.mWrappers.size > 0) {
                findViewById<TextView>(R.id.catalog).text =
                    mAdapter.mWrappers[mAdapter.getPositionForASCII(sectionForFirstVisibleItem)].firstLetter
            }
        }

        // The header is pushed up by the amount the top row's bottom edge sits above the header's
        // height. For example, a height of 40 and a bottom of 25 give a topMargin of -15.
        if (nextSectionPosition == firstVisibleItem + 1) {
            val childView = recyclerView.getChildAt(0)
            if (childView != null) {
                val titleHeight = findViewById<TextView>(R.id.catalog).height
                val bottom = childView.bottom
                val catalogLayoutParams =
                        findViewById<TextView>(R.id.catalog).layoutParams as ViewGroup.MarginLayoutParams
                if (bottom < titleHeight) {
                    catalogLayoutParams.topMargin = bottom - titleHeight
                    findViewById<TextView>(R.id.catalog).layoutParams = catalogLayoutParams
                } else {
                    // Only reassign when the margin changed, since setting layoutParams requests a
                    // new layout.
                    if (catalogLayoutParams.topMargin != 0) {
                        catalogLayoutParams.topMargin = 0
                        findViewById<TextView>(R.id.catalog).layoutParams = catalogLayoutParams
                    }
                }
            }
        }

        mLastFirstVisibleItem = firstVisibleItem
    }

    companion object {

        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_TAG_NAME = "EXTRA_TAG_NAME"

        /**
         * Shows a short toast and does not launch when the list is null or empty; tagName defaults
         * to an empty string.
         */
        fun start(activity: Activity, data: ArrayList<TagUser>?, tagName: String? = "") {
            if (data == null || data.isEmpty()) {
                Toast.makeText(activity, "列表不能为空", Toast.LENGTH_SHORT).show()
                return
            }

            val intent = Intent(activity, TagsUsersPreviewActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_DATA, data)
            intent.putExtra(EXTRA_TAG_NAME, tagName)
            activity.startActivity(intent)
        }
    }

}
