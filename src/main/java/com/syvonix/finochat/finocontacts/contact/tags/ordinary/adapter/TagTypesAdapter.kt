/*
 * Supplies a three-tab pager of tag categories: fixed titles paired with fragment factories whose
 * bundles carry a category key and the strangerSelectable flag. The pager reads getCount first,
 * then getItem and getPageTitle by the same index.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesFragment
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient

class TagTypesAdapter(
        val context: Context,
        fm: FragmentManager,
        val type: Int,
        private val strangerSelectable: Boolean
) : FragmentPagerAdapter(fm) {

    private val titles = listOf("全部", "自定义", "系统生成")

    private val mFragments: List<Pair<() -> TagsTypesFragment, Bundle>> = listOf(
            { TagsTypesFragment() } to TagsTypesFragment.args("TYPE_ALL", strangerSelectable),
            { TagsTypesFragment() } to TagsTypesFragment.args("TYPE_CUST", strangerSelectable),
            { TagsTypesFragment() } to TagsTypesFragment.args("TYPE_SYSTEM", strangerSelectable)
    )

    override fun getItem(position: Int): Fragment {
        // Each call builds a fresh fragment from the factory and attaches the prebuilt bundle for
        // that index.
        return mFragments[position].first().apply {
            arguments = mFragments[position].second
        }
    }

    override fun getCount(): Int {
        // && binds before ||, so this yields 2 (hiding TYPE_SYSTEM) when isSwan is on and type is
        // not 1, or whenever strangerSelectable is false. Example: isSwan on, type 1,
        // strangerSelectable true gives 3.
        return if (FinoChatSDKCoreClient.getInstance()
                        .finoLicenseService().feature.isSwan && type != 1
                || !strangerSelectable) {
            2
        } else {
            titles.size
        }
    }

    override fun getPageTitle(position: Int): String {
        return titles[position]
    }

}
