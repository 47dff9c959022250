/*
 * A screen that lists shared-disk files as swipeable pages, one per group, behind an extra first
 * page. The view model's groups feed both the pager adapter (with the extra page prepended) and
 * the activity's own `groups` list (without it), which is the list handed to the upload screens. A
 * search fragment is laid over the content on demand and put on the back stack, and onBackPressed
 * restores the content when that entry is popped. A listener on UploadTaskManager shows the
 * pending-upload menu item and its badge count, and is registered in onCreate and removed in
 * onDestroy.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.shareddisk.upload.OnUploadTaskChangeListener
import com.syvonix.finochat.netdisk.shareddisk.upload.UploadTaskManager
import com.syvonix.finochat.netdisk.shareddisk.viewmodel.SharedDiskViewModel
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.BadgeActionProvider
import com.google.android.material.tabs.TabLayout

import org.jetbrains.anko.startActivity

class SharedDiskActivity : BaseActivity() {

    private var uploadMenu: MenuItem? = null
    private var uploadListMenu: MenuItem? = null

    /**
     * Scoped to this activity, so the same view model instance is returned for its whole lifetime.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(SharedDiskViewModel::class.java)
    }

    private var groups = listOf<SharedDiskGroup>()

    var actionProvider: BadgeActionProvider? = null

    private var uploadListener: OnUploadTaskChangeListener? = null

    /**
     * Read lazily from the launching intent; a missing extra counts as false, and the value is
     * passed on to every page and to search.
     */
    private val sharedDiskPermission by lazy {
        intent.getBooleanExtra("sharedDiskPermission", false)
    }

    private val hasCustomer by lazy {
        intent.getBooleanExtra("hasCustomer", false)
    }

    /**
     * May be null if the intent has no such extra; it is forwarded as-is to the fragments.
     */
    private val roomId by lazy {
        intent.getStringExtra("roomId")
    }

    override fun onBackPressed() {
        // The search fragment is the only thing added to the back stack, so one entry means this
        // back press pops search and the content must be shown again.
        if (supportFragmentManager.backStackEntryCount == 1) {
            findViewById<LinearLayout>(R.id.ll_content).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_search).visibility = View.GONE
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_disk)
        initToolBar(findViewById<Toolbar>(R.id.tb_shared_disk))
        val adapter = PagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Starts loading; the result arrives through the observer below.
        viewModel.groups()
        observe(viewModel.groups) {
            // The adapter gets a copy with a synthetic group at index 0, so the pager has one page
            // more than `groups`.
            adapter.groups = it.toMutableList().apply {
                add(0, SharedDiskGroup("", "全部"))
            }
            groups = it
        }

        findViewById<TabLayout>(R.id.table).addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // With 5 pages (4 groups plus the extra one), size - 2 is 3, so the shader shows
                // on tabs 0 to 2 and hides on the last two.
                findViewById<ImageView>(R.id.iv_shader).visibility = if (tab.position < adapter.groups.size - 2) View.VISIBLE else View.GONE
            }
        })

        findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_content).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_search).visibility = View.VISIBLE
            // Reuses the fragment by tag if it was added before, showing it again instead of
            // adding a second copy.
            supportFragmentManager.findFragmentByTag(
                    SearchFragment::class.java.simpleName
            )?.run {
                supportFragmentManager.beginTransaction()
                        .show(this)
                        .commit()
            } ?: run {
                // No search fragment yet: create and add it
                supportFragmentManager.beginTransaction()
                        .add(R.id.fl_search, SearchFragment().apply {
                            arguments = Bundle().apply {
                                putBoolean("sharedDiskPermission", sharedDiskPermission)
                                putString("roomId", this@SharedDiskActivity.roomId)
                                putBoolean("hasCustomer", hasCustomer)
                            }
                        }, SearchFragment::class.java.simpleName)
                        .addToBackStack(null)
                        .commit()
            }
        }

        uploadListener = object : OnUploadTaskChangeListener {
            override fun onUploadChangeListener(count: Int) {
                Log.e("SharedDiskActivity", "onUploadChangeListener $count")
                // Runs on the UI thread so that the menu and badge are changed on the main thread
                // whatever thread reports the count.
                runOnUiThread {
                    // A count of 0 hides the upload-list item, and any positive count shows it.
                    findViewById<Toolbar>(R.id.tb_shared_disk).menu.findItem(R.id.menu_upload_task).isVisible = count > 0
                    actionProvider?.setBadge(count)
                    actionProvider?.setIcon(R.drawable.turkey_shareddisk_nav_ico_list)
                }
            }
        }
        // Paired with the removal in onDestroy; otherwise the manager would keep holding this
        // listener, which refers to the activity.
        UploadTaskManager.addListeners(uploadListener!!)
    }

    override fun onDestroy() {
        // The process-wide manager lets go of this screen's listener.
        uploadListener?.let { UploadTaskManager.removeListeners(it) }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fc_menu_share_disk, menu)
        uploadMenu = menu.findItem(R.id.menu_upload)
        uploadListMenu = menu.findItem(R.id.menu_upload_task)
        // The safe cast leaves this null if the item's provider is another type, and the later
        // badge and click calls are then skipped.
        actionProvider = (androidx.core.view.MenuItemCompat.getActionProvider(uploadListMenu)) as? BadgeActionProvider
        actionProvider?.onClick = {
            startActivity<UploadListActivity>("EXTRA_FILE_GROUPS" to groups)
        }
        // The starting visibility comes from the current task count rather than waiting for a
        // listener callback.
        uploadListMenu?.isVisible = UploadTaskManager.getGoingTaskCount() > 0
        // The upload entry appears only when the launching intent granted permission.
        uploadMenu?.isVisible = sharedDiskPermission
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both upload screens receive `groups` without the synthetic first page.
            R.id.menu_upload -> startActivity<UploadFileActivity>("EXTRA_FILE_GROUPS" to groups)
            R.id.menu_upload_task -> startActivity<UploadListActivity>("EXTRA_FILE_GROUPS" to groups)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a fresh fragment for each position from `groups`; replacing the list calls
     * notifyDataSetChanged so the pager and its tabs rebuild.
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        var groups = listOf<SharedDiskGroup>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount() = groups.size

        /**
         * Each page gets its own group plus the same permission, room and customer flags that the
         * search fragment receives.
         */
        override fun getItem(position: Int): Fragment = SharedDiskFragment().apply {
            arguments = Bundle().apply {
                putParcelable("EXTRA_FILE_GROUP", groups[position])
                putBoolean("sharedDiskPermission", sharedDiskPermission)
                putString("roomId", this@SharedDiskActivity.roomId)
                putBoolean("hasCustomer", hasCustomer)
            }
        }

        /**
         * Tab titles come from the group names, including the synthetic first group's name.
         */
        override fun getPageTitle(position: Int): CharSequence? = groups[position].name
    }
}
