/*
 * Shows a chosen list of tag users and lets the user narrow it through a search screen or turn it
 * into a new room. The list comes from the launch intent, is sorted in onCreate and handed to
 * TagsResultAdapter. Search results replace both userList and the adapter data. The complete item
 * sends the members' toFcid values to the room settings route with request code 1. A RESULT_OK
 * back on that code closes this screen with RESULT_OK too.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter.TagsResultAdapter
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.tools.TagUserComparator
import com.syvonix.finochat.finocontacts.contact.tags.search.result.view.UsersPreviewSearcherActivity
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import java.util.Collections

class TagsResultActivity : BaseActivity() {

    /**
     * A missing extra falls back to MODE_NORMAL; both modes are handled alike, and any other value
     * only shows a toast.
     */
    private val mType by lazy(LazyThreadSafetyMode.NONE) {
        intent.getIntExtra(START_TYPE, MODE_NORMAL)
    }
    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TagsResultAdapter(this)
    }

    /**
     * Read once from the intent, then sorted in place and later cleared and refilled with searcher
     * results.
     */
    private val userList by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableArrayListExtra<TagUser>(EXTRA_RESULT)
    }

    companion object {
        const val EXTRA_RESULT = "EXTRA_RESULT"
        private const val START_TYPE = "START_TYPE"
        const val REQUEST_CODE_TO_SEARCHER = 2065


        private const val MODE_NORMAL = 0
        private const val MODE_SPECIAL = 1

        /**
         * A null or empty list starts nothing; otherwise the type defaults to MODE_SPECIAL.
         */
        fun start(context: Context, list: ArrayList<TagUser>?, type: Int = MODE_SPECIAL) {
            if (list.isNullOrEmpty()) {
            } else {
                context.startActivity(
                    Intent(
                        context,
                        TagsResultActivity::class.java
                    ).putParcelableArrayListExtra(EXTRA_RESULT, list).putExtra(START_TYPE, type)
                )
            }
        }

        /**
         * Always starts in MODE_SPECIAL and for a result, so the RESULT_OK set in onActivityResult
         * reaches this caller.
         */
        fun startCreateGroup(
            activity: Activity,
            list: ArrayList<TagUser>?,
            requestCode: Int
        ) {
            if (list.isNullOrEmpty()) {
            } else {
                activity.startActivityForResult(
                    Intent(
                        activity,
                        TagsResultActivity::class.java
                    ).putParcelableArrayListExtra(EXTRA_RESULT, list)
                        .putExtra(START_TYPE, MODE_SPECIAL), requestCode
                )
            }
        }

    }


    /**
     * A size of 3 gives 已选择(3), and a null size shows 0.
     */
    private fun barTitle(size: Int?) = "已选择(${(size ?: 0)})"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result other than RESULT_OK from either request leaves the list and the screen
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_TO_SEARCHER -> {
                if (data == null ) return
                // The key is the same literal as EXTRA_RESULT, so the searcher must return its
                // list under that name.
                val result = data.getParcelableArrayListExtra<TagUser>("EXTRA_RESULT")

                // Sorting comes before the refresh so the adapter receives the ordered list; the
                // title then uses the new count.
                Collections.sort(result, TagUserComparator())
                userList.clear()
                userList.addAll(result)

                mAdapter.refreshData(result)
                supportActionBar?.title = barTitle(userList.size)
            }

            // returned from the room creation settings page
            1 -> {
                // Request code 1 is the one passed to navigation in onOptionsItemSelected.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Only the confirm button finishes the screen, without calling setResult, so a caller
        // waiting for a result gets the default canceled result.
        alert(Appcompat, "离开当前页面，已选择标签将会清空，是否确定？", "离开页面") {
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
            positiveButton(R.string.confirm) {
                it.dismiss()
                finish()
            }
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_tags_result)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title shows the count from the intent, before any search.
        initToolBar(toolbar, barTitle(userList.size))

        findViewById<TextView>(R.id.searcher).setOnClickListener {
            // The searcher receives the adapter's current list, not the original extras, so
            // repeated searches start from the latest selection.
            UsersPreviewSearcherActivity.startForResult(
                this,
                mAdapter.dataList,
                REQUEST_CODE_TO_SEARCHER
            )


        }

        // Sorted before insertData so the first display is already in order.
        Collections.sort(userList, TagUserComparator())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this)
        mAdapter.insertData(userList)


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home button goes through the same confirmation dialog as the back key.
            onBackPressed()
            return true
        } else if (R.id.complete == item.itemId) {
            val temp = mAdapter.dataList
            val member = ArrayList<String>()
            val tempTagUser = ArrayList<TagUser>()
            // Entries with an empty toFcid are dropped: toFcid values a, "" and b give members [a,
            // b].
            for (t in temp) {
                if (TextUtils.isEmpty(t.toFcid)) {
                    continue
                } else {
                    tempTagUser.add(t)
                }

            }

            tempTagUser.forEach {
                member.add(it.toFcid!!)
            }

            if (mType == MODE_SPECIAL || mType == MODE_NORMAL) {
                // Request code 1 makes a RESULT_OK from this route close this screen in
                // onActivityResult.
                ARouter.getInstance().build("/finoroom/createRoomSettingActivity")
                    .withBoolean("FINISH_WHEN_ADD_REMOVE", true)
                    .withString(
                        "userId",
                        ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                    )
                    .withStringArrayList("members", member)
                    .navigation(this, 1)
            } else {
                Toast.makeText(this, "未知类型:$mType", Toast.LENGTH_SHORT)
                    .show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Inflating only when the item is missing keeps repeated menu preparation from adding
        // duplicate items.
        if (menu.findItem(R.id.complete) == null) menuInflater.inflate(R.menu.menu_complete, menu)
        val menuItem = menu.findItem(R.id.complete)
        if (mType == MODE_SPECIAL || mType == MODE_NORMAL) {
            menuItem.title = "创建"
        } else {
            // For an unknown mode this toast reappears each time the menu is prepared, and the
            // item keeps its inflated title.
            Toast.makeText(this, "未知类型:$mType", Toast.LENGTH_SHORT)
                .show()
        }
        return super.onPrepareOptionsMenu(menu)
    }

}
