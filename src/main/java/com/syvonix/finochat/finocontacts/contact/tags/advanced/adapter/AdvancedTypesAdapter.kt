/*
 * Builds a three-page fragment pager for tag filtering. Each page is a new AdvancedTypesFragment
 * created from a lambda and given a category key plus strangerSelectable. The license feature
 * check and type decide whether only the first two pages are shown.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.adapter

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.syvonix.finochat.finocontacts.contact.tags.advanced.views.AdvancedTypesFragment
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient

class AdvancedTypesAdapter(
    val context: Context,
    fm: FragmentManager,
    val type: Int,
    private val strangerSelectable: Boolean
) : FragmentPagerAdapter(fm) {

    private val titles: List<String> = listOf("全部", "自定义", "系统生成")

    /**
     * Kept in the same order as titles. The lambdas run on each getItem call, so every request
     * creates a new fragment, while the argument Bundle objects are shared.
     */
    private val mFragments = listOf<Pair<() -> Fragment, Bundle>>(
        Pair({ AdvancedTypesFragment() }, AdvancedTypesFragment.args("TYPE_ALL", strangerSelectable)),
        Pair({ AdvancedTypesFragment() }, AdvancedTypesFragment.args("TYPE_CUST", strangerSelectable)),
        Pair({ AdvancedTypesFragment() }, AdvancedTypesFragment.args("TYPE_SYSTEM", strangerSelectable))
    )

    override fun getCount(): Int {
        val swan =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan() && (type != 1)
        // Returning 2 hides the TYPE_SYSTEM page. For example, isSwan true with type 0 gives 2,
        // and so does strangerSelectable false.
        return if (swan || !strangerSelectable) 2 else titles.size
    }

    override fun getItem(position: Int): Fragment {
        val fragment = mFragments[position].first()
        fragment.arguments = mFragments[position].second
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return this.titles[position]
    }
}
