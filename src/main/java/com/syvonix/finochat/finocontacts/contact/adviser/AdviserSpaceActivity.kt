/*
 * Shows an adviser's space as four fixed tabs (feed, files, circle and portfolio) in a pager that
 * cannot be swiped, switched only by the bottom navigation. The user id and base URL come from the
 * launching intent and are passed to PagerAdapter, which builds the web pages and the file-space
 * fragment. Selecting a menu item moves the pager, and the pager's page-change listener checks
 * that menu item and sets the toolbar title. The menu ids, fragment factories and titles are
 * matched by index, so the three lists must stay in the same order.
 */
package com.syvonix.finochat.finocontacts.contact.adviser

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.view.disableShiftMode
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.SpaceFileRefreshEvent
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IChatUIManager
import com.syvonix.finochat.services.ServiceFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.fc_adviser_space.*

class AdviserSpaceActivity : BaseActivity() {

    companion object {
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_BASE_URL = "baseUrl"
    }

    // Read once, on first use, from the intent; this happens in onCreate, after the intent is
    // available.
    private val userId by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(EXTRA_USER_ID) }
    private val baseUrl by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(EXTRA_BASE_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_adviser_space)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewPager.adapter = PagerAdapter(userId, baseUrl, supportFragmentManager)
        // With four pages, a limit of three keeps every page alive, so a web page is not rebuilt
        // when its tab is left and revisited.
        viewPager.setOffscreenPageLimit(3)
        viewPager.isScrollable = false
        // The page-change listener only fires on later changes, so the first page's title is set
        // here.
        viewPager.adapter!!.also { title = it.getPageTitle(0) }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                bottomNav.menu.getItem(position).isChecked = true
                title = viewPager.adapter!!.getPageTitle(position)
            }
        })
        bottomNav.disableShiftMode()
        bottomNav.setOnNavigationItemSelectedListener {
            val positionList = listOf(
                R.id.feed,
                R.id.file,
                R.id.circle,
                R.id.group
            )
            // The order of this list must match the pager's page order; smooth scrolling is off so
            // tabs switch at once.
            viewPager.setCurrentItem(positionList.indexOf(it.itemId), false)
            // Picking the file tab posts a refresh event for the private space each time.
            if (viewPager.currentItem == 1) {
                SpaceFileRefreshEvent(SpaceType.Private).post()
            }
            true
        }
    }

    class PagerAdapter(val userId: String, baseUrl: String, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val trimBaseUrl: String = if (baseUrl.endsWith("/")) baseUrl.removeSuffix("/") else baseUrl
        private val tweetURL: String = "$trimBaseUrl/h5/investor/tweets.html#/$userId"
        private val circleUrl: String = "$trimBaseUrl/h5/investor/circle.html?user=$userId#/"
        private val combineUrl: String = "$trimBaseUrl/h5/investor/combine.html?user=$userId#/"
        private val chatUiManager: IChatUIManager = FinoChatClient.getInstance().chatUIManager()
        /**
         * Lambdas rather than fragments, so each getItem call builds a new fragment instance.
         */
        private val fragments = listOf(
            { chatUiManager.webViewFragment(tweetURL) },
            {
                // Throws if there is no current session; when viewing oneself the tabbed file
                // space opens, otherwise the other user's public space.
                val currentUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                if (userId == currentUserId) {
                    ARouter.getInstance()
                        .build("/finonetdisk/tabFileSpaceFragment")
                        .navigation() as Fragment
                } else {
                    ARouter.getInstance().build("/finonetdisk/fileSpaceFragment")
                        .withString("type", SpaceType.Public.name)
                        .withString("userId", userId)
                        .navigation() as Fragment
                }
            },
            { chatUiManager.webViewFragment(circleUrl) },
            { chatUiManager.webViewFragment(combineUrl) }
        )
        private val titles = listOf(
            "投顾空间",
            "文件空间",
            "圈子",
            "组合"
        )

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]()

        override fun getPageTitle(position: Int): CharSequence? = titles[position]
    }

}
