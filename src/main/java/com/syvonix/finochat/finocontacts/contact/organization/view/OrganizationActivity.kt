/*
 * Runs a drill-down stack of organization fragments inside one activity, with a horizontal
 * breadcrumb list that follows the stack. The companion starters pack intent extras, and onCreate
 * reads them in initFirstFragment to pick the root fragment, set up search and the breadcrumb, and
 * add that root. pushFragment hides the top fragment and adds a new one, while backToFragment,
 * onBackPressed and onIndexChanged pop fragments off. mFragmentList, the adapter's items and the
 * fragment manager must move together: each push adds one breadcrumb and each pop removes one. As
 * a ContactsCallback it reports selection flags read from the intent, returns empty lists and
 * ignores clicks and removals.
 */
package com.syvonix.finochat.finocontacts.contact.organization.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.adapter.OrganizationNavigationAdapter
import com.syvonix.finochat.finocontacts.contact.organization.listener.NavigationCallback
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.utils.Log

class OrganizationActivity : BaseActivity(),
    NavigationCallback,
    ContactsCallback {
    /**
     * Always NONE here, so the selectStatus check in initCallback always passes.
     */
    override fun selectStatus(): Int {
        return ContactsAdapter.NONE
    }

    //陌生人是否可选
    private var strangerSelectable = true
    //是否能选择自己
    private var meSelectable = true
    private val mFragmentList = ArrayList<Fragment>(4)
    /**
     * Built on first use in headerNavigation or setBarTitle, with no locking, so it is main-thread
     * only.
     */
    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) { OrganizationNavigationAdapter(this) }
    private var botType: String? = null
    companion object {
        private const val LOG_TAG = "OrganizationActivity"

        /**
         * The name goes under both EXTRA_NAME and org_name, and org_name is what search and
         * external contacts read.
         */
        fun start(context: Context, id: String, type: String, name: String) {
            context.startActivity(
                Intent(context, OrganizationActivity::class.java)
                    .putExtra("EXTRA_ID", id)
                    .putExtra("EXTRA_TYPE", type)
                    .putExtra("EXTRA_NAME", name)
                    .putExtra("org_name", name)
            )
        }

        /**
         * Sets no org_name, so the search screen gets a null orgName.
         */
        fun startBotType(context: Context, id: String, type: String, name: String) {
            context.startActivity(
                Intent(context, OrganizationActivity::class.java)
                    .putExtra("EXTRA_ID", id)
                    .putExtra("EXTRA_TYPE", type)
                    .putExtra("EXTRA_NAME", name)
                    .putExtra("EXTRA_BOT_TYPE", "friend")
            )
        }

        /**
         * Passes no id, so initFirstFragment takes the type-only branch.
         */
        fun start(
            context: Context,
            type: String,
            name: String
        ) {
            context.startActivity(
                Intent(context, OrganizationActivity::class.java)
                    .putExtra("EXTRA_TYPE", type)
                    .putExtra("EXTRA_NAME", name)
            )
        }

        /**
         * Passes no type or name, so the title falls back to the default name.
         */
        fun start(
            id: String,
            orgName: String,
            context: Context
        ) {
            context.startActivity(
                Intent(context, OrganizationActivity::class.java)
                    .putExtra("EXTRA_ID", id)
                    .putExtra("org_name", orgName)
            )
        }
    }

    /**
     * This is the root, so nothing is hidden. It runs after headerNavigation, so the breadcrumb
     * already holds the contact label.
     */
    private fun addFirstFragment(fragment: Fragment) {
        setBarTitle(fragment, true)
        mFragmentList.add(fragment)
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.container, fragment)
        ft.commit()
    }

    private fun backToFragment() {
        // Needs at least two fragments. With size 3, index is 2, list[1] is shown and list[2] is
        // removed. With one fragment, index - 1 is -1 and the lookup throws.
        val index = mFragmentList.size - 1
        val fragment = mFragmentList[index - 1]
        setBarTitle(fragment, false)
        val ft = supportFragmentManager.beginTransaction()
        ft.show(fragment)
        ft.remove(mFragmentList[index])
        ft.commit()
        // The list shrinks at once, even though commit applies the transaction later.
        mFragmentList.removeAt(index)
    }

    private fun finishAfterClear() {
        mFragmentList.clear()
        finish()
    }

    private fun headerNavigation(type: String?) {
        // This only hides the view; the adapter is still attached below, so setBarTitle keeps
        // working on a hidden list.
        if (type == "mybots") { //当time type 等于 mybots  不显示
            val navigation: RecyclerView = findViewById(R.id.navigation)
            navigation.visibility = View.GONE
        }
        val navigation: RecyclerView = findViewById(R.id.navigation)
        navigation.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        navigation.adapter = mAdapter
        // The first breadcrumb is this fixed label, so the breadcrumb always has one more item
        // than mFragmentList.
        mAdapter.addItem(getString(R.string.contact))
    }

    private fun initCallback(type: String?, id: String?) {
        //当type是mybot时不显示搜索框
        if (selectStatus() == ContactsAdapter.NONE && type != "mybots") {
            val searcher: FrameLayout = findViewById(R.id.searcher)
            searcher.visibility = View.VISIBLE
            searcher.setOnClickListener {
                val orgName = intent.getStringExtra("org_name")
                // A null type is sent as an empty string.
                OrganizationSearchActivity.start(this, type ?: "", id, orgName)
            }
        }
    }

    private fun initFirstFragment() {
        val id = intent.getStringExtra("EXTRA_ID")
        val name = intent.getStringExtra("EXTRA_NAME") ?: "组织"
        val type = intent.getStringExtra("EXTRA_TYPE")
        strangerSelectable = intent.getBooleanExtra("EXTRA_IS_STRANGER_SELECTABLE", true)
        meSelectable = intent.getBooleanExtra("EXTRA_IS_ME_SELECTABLE", true)
        botType = intent.getStringExtra("EXTRA_BOT_TYPE")
        // A null id, like "-1", goes to the type-only branch.
        val fragment = if (id == "com.syvonix.ExternalContacts.REQ") {
            // This branch reads org_name instead of EXTRA_NAME.
            val orgName = intent.getStringExtra("org_name")
            OrganizationFragment.startExternalContacts(strangerSelectable, false, orgName)
        } else if (id != null && id != "-1") {
            OrganizationFragment.start(id, type, name, strangerSelectable)
        } else {
            OrganizationFragment.start(type, name, strangerSelectable, botType = botType)
        }
        // Order matters: the search box and breadcrumb are set up before the root fragment adds
        // its own breadcrumb.
        initCallback(type, id)
        headerNavigation(type)
        addFirstFragment(fragment)
    }

    private fun setBarTitle(
        fragment: Fragment?,
        next: Boolean
    ) {
        // When arguments are missing, the method returns before the breadcrumb changes, but
        // callers still push or pop the fragment.
        if (fragment == null || fragment.arguments == null) {
            Log.e(LOG_TAG, "fragment or its argument is null.")
            return
        }
        val name = fragment.arguments?.getString("EXTRA_BUNDLE_NAME", null)
        supportActionBar?.let {
            // A null name keeps the previous title, yet an empty breadcrumb is still added when
            // moving forward.
            if (name != null) {
                it.title = name
            }
        }
        if (next) {
            mAdapter.addItem(name ?: "")
            findViewById<RecyclerView>(R.id.navigation).smoothScrollToPosition(mAdapter.itemCount - 1)
        } else {
            // Going back drops the last breadcrumb, and the title becomes the shown fragment's
            // name.
            mAdapter.removeLast()
            findViewById<RecyclerView>(R.id.navigation).smoothScrollToPosition(mAdapter.itemCount - 1)
        }
    }

    /**
     * One shared empty list serves both candidatesList and membersJoined.
     */
    private val emptyList = listOf<String>()
    override fun candidatesList(): List<String> {
        return emptyList
    }

    override fun isStrangerSelectable(): Boolean {
        return strangerSelectable
    }

    override fun isMeSelectable(): Boolean {
        return meSelectable
    }

    override fun membersJoined(): List<String> {
        return emptyList
    }

    override fun onClicked(userId: String, userName: String) {
    }

    override fun onRemoved(userId: String) {
    }

    override fun onBackPressed() {
        // A single remaining fragment ends the activity instead of popping, which keeps
        // backToFragment from going out of range.
        if (mFragmentList.size > 1) {
            backToFragment()
        } else {
            finishAfterClear()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_organization)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        initToolBar(toolbar)
        initFirstFragment()
    }

    override fun onIndexChanged(start: Int, end: Int) {
        // This pops end - start - 1 fragments. With start 1 and end 4, it pops twice. When end is
        // at most start + 1, nothing happens.
        for (i in end - 1 downTo start + 1) {
            backToFragment()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow behaves exactly like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun pushFragment(fragment: Fragment) {
        setBarTitle(fragment, true)
        mFragmentList.add(fragment)
        val ft = supportFragmentManager.beginTransaction()
        // After the add, size - 2 is the previous top. A root fragment must already exist, or this
        // index is -1.
        ft.hide(mFragmentList[mFragmentList.size - 2])
        ft.add(R.id.container, fragment)
        ft.commit()
    }
}
