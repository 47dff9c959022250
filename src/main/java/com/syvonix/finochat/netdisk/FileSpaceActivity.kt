/*
 * Hosts the file-space screen: a toolbar and a view pager fed by FileSpacePagerAdapter, with the
 * tab strip hidden. It listens for network changes only between onResume and onPause, and shows a
 * toast when the connection drops. Fragments report select mode through SelectModeListener, and
 * the activity then locks tab switching, paging and the toolbar menu.
 */
package com.syvonix.finochat.netdisk

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.syvonix.finochat.components.view.getItems
import com.syvonix.finochat.components.view.setEnableSwitch
import com.syvonix.finochat.components.view.setPagingEnabled
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.INetworkManager
import com.syvonix.finochat.services.ServiceFactory
import kotlinx.android.synthetic.main.fc_activity_file_space.*

class FileSpaceActivity : BaseActivity(), FileSpaceFragment.SelectModeListener {

    // Kept so the instance registered in onResume can be removed in onPause; each onResume creates
    // a new one.
    private var listener: INetworkManager.NetworkEventListener? = null

    private fun addNetworkListener() {
        listener = object : INetworkManager.NetworkEventListener {
            override fun onNetworkConnectionUpdate(connected: Boolean) {
                if (!connected) {
                    Toast.makeText(this@FileSpaceActivity, R.string.network_error_tip, Toast.LENGTH_SHORT).show()
                }
            }
        }
        ServiceFactory.getInstance().networkManager.addNetworkEventListener(listener)
    }

    private fun removeNetworkStatusListener() {
        ServiceFactory.getInstance().networkManager.removeNetworkEventListener(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_file_space)
        setSupportActionBar(toolbar)
        setTitle(R.string.security_disk)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        table.visibility = View.GONE
        viewPager.adapter = FileSpacePagerAdapter(this, supportFragmentManager)
        viewPager.offscreenPageLimit = 2
    }

    override fun onPause() {
        super.onPause()
        removeNetworkStatusListener()
    }

    override fun onResume() {
        super.onResume()
        addNetworkListener()
    }

    // The xor shows only the cancel item while selecting. With selectMode true, visibility equals
    // whether the item is cancel; with false it is the inverse, so cancel hides and every other
    // item shows.
    override fun onSelectModeChange(selectMode: Boolean) {
        table.setEnableSwitch(!selectMode)
        val items = toolbar.menu.getItems()
        items.forEach { item ->
            item.isVisible = (item.itemId == R.id.cancel_action) xor !selectMode
        }
        viewPager.setPagingEnabled(!selectMode)
    }

    class FileSpacePagerAdapter(
            val context: Context,
            fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {

        private val titles = listOf(R.string.security_disk, R.string.public_file, R.string.group_file)

        /**
         * Pairs each page's fragment constructor with its argument bundle. The public page needs
         * the current session's user id, and the !! throws if there is no session when onCreate
         * builds the adapter.
         */
        private val fragments = listOf(
                ::PrivateFileSpaceFragment to FileSpaceFragment.args(SpaceType.Private),
                ::FileSpaceFragment to FileSpaceFragment.args(SpaceType.Public, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId),
                ::GroupListFragment to null
        )

        /**
         * Creates a new fragment on each call and attaches its stored bundle; the group page gets
         * null arguments.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position].first().apply {
                arguments = fragments[position].second
            }
        }

        override fun getPageTitle(position: Int) = context.getString(titles[position])

        /**
         * The pager asks for only this many pages, so it requests position 0 alone.
         */
        override fun getCount() = 1
    }
}
