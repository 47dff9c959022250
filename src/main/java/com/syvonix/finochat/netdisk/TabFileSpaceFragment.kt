/*
 * Hosts a two-page pager of file spaces: a private one, and a public one scoped to the current
 * user. The fragment records the last menu visibility its parent set and forwards it to whichever
 * page the adapter reports as primary, so the shown page's menu follows the parent. The adapter
 * creates pages from factory and argument pairs and needs an active session when it is built.
 */
package com.syvonix.finochat.netdisk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.services.ServiceFactory
import kotlinx.android.synthetic.main.fc_fragment_tab_file_space.*

class TabFileSpaceFragment : BaseFragment() {

    private var currentFragment: Fragment? = null

    // Defaults to true so the first primary page shows its menu before the parent ever calls
    // setMenuVisibility.
    private var menuVisible = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_tab_file_space, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPager.adapter = FileSpacePagerAdapter(activity!!, childFragmentManager)
        // With two pages, a limit of 2 keeps both alive, so switching tabs does not recreate them.
        viewPager.offscreenPageLimit = 2
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        menuVisible = visible
        // Forwards to the current primary page, which is null until the adapter has set one.
        currentFragment?.setMenuVisibility(visible)
    }

    inner class FileSpacePagerAdapter(val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = listOf("个人文件", "共享文件")

        /**
         * Holds factories rather than instances, so getItem creates a fresh fragment each time the
         * pager asks for one. The indexes match titles.
         */
        private val fragments: List<Pair<() -> FileSpaceFragment, Bundle>>

        init {
            // Read once when the adapter is built; the public page's arguments carry this user ID.
            val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
            fragments = listOf(
                    { PrivateFileSpaceFragment() } to FileSpaceFragment.args(SpaceType.Private),
                    { FileSpaceFragment() } to FileSpaceFragment.args(SpaceType.Public, userId)
            )
        }

        override fun getCount() = titles.size

        override fun getItem(position: Int): Fragment {
            return fragments[position].first().apply {
                arguments = fragments[position].second
            }
        }

        override fun getPageTitle(position: Int) = titles[position]

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Reapplying the stored visibility here keeps a newly shown page in step with the
            // parent's last setting.
            currentFragment = obj as? Fragment
            currentFragment?.setMenuVisibility(menuVisible)
        }
    }
}
