/*
 * Shows contact tags in a flow layout, loaded for the current session's user, and filters them by
 * the TYPE argument. onViewCreated creates the adapter, then starts the network fetch, so results
 * always have an adapter to fill. For TYPE_ALL, the fragment also posts the number of distinct
 * tagged users on RxBus. It listens on the same bus for AdvancedModeNotify and then switches the
 * adapter into selecting state.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finocontacts.contact.tags.advanced.adapter.TagsPreviewAdapter
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterCallback
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterLimitRefresh
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedModeNotify
import com.syvonix.finochat.model.tags.AllTags
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import com.zhy.view.flowlayout.TagFlowLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.MXSession

import com.syvonix.finochat.utils.Log

class AdvancedTypesFragment : BaseFragment() {

    /**
     * Falls back to TYPE_SYSTEM when the key is missing, but is null when there is no arguments
     * bundle; initAdapterData then matches no branch and shows nothing.
     */
    private val type: String? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(TYPE, TYPE_SYSTEM)
    }


    /**
     * Stays null until onViewCreated, which is why most calls use ?. on it.
     */
    private var mTagAdapter: TagsPreviewAdapter? = null

    /**
     * Is true both when the bundle is absent and when the key is absent.
     */
    private val isStrangerSelectable: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getBoolean(
            EXTRA_STRANGLE_SELECTABLE,
            true
        ) ?: true
    }

    companion object {
        private const val EXTRA_STRANGLE_SELECTABLE = "EXTRA_STRANGLE_SELECTABLE"
        const val TYPE = "TYPE"
        const val TYPE_SYSTEM: String = "TYPE_SYSTEM"
        const val TYPE_CUST: String = "TYPE_CUST"
        const val TYPE_ALL: String = "TYPE_ALL"

        /**
         * The keys written here must match the ones the lazy properties read back.
         */
        fun args(type: String, isStrangerSelectable: Boolean): Bundle {
            return Bundle().apply {
                putString(TYPE, type)
                putBoolean(EXTRA_STRANGLE_SELECTABLE, isStrangerSelectable)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.finocontacts_fragment_adv_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTagAdapter =
            TagsPreviewAdapter(activity!!, type)
        val flowLayoutAll =
            requireView().findViewById<TagFlowLayout>(R.id.flowLayoutAll)
        flowLayoutAll.adapter = mTagAdapter
        fetchNetwork()

        // The subscription ends at DESTROY_VIEW, so a recreated view does not stack a second
        // handler on the bus.
        RxBus.asObservable().filter {
            it is AdvancedModeNotify
        }.cast(AdvancedModeNotify::class.java)
            .bindUntilEvent(this, FragmentEvent.DESTROY_VIEW)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { mTagAdapter?.notifySelecting() }

    }

    /**
     * This can run before onViewCreated, while mTagAdapter is still null, so the ?. call then does
     * nothing. The host activity must implement AdvancedFilterCallback, or the cast throws.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && activity != null) {
            if ((activity as AdvancedFilterCallback).getMode() != AdvancedFilterActivity.SELECTING_MODE_DEFAULT) mTagAdapter?.notifySelecting()
        }
    }


    private fun fetchNetwork() {
        // This throws if no session is active.
        val currentSession: MXSession = ServiceFactory.getInstance().sessionManager.currentSession!!
        // bindToLifecycle disposes the request with the fragment. On error, the failure is only
        // logged and the adapter keeps its previous data.
        contactsApi.getAllTags(currentSession.myUserId).bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                initAdapterData(it)
            }, {
                Log.e("TagsTypesFragment", it.localizedMessage)
            })
    }


    private fun initAdapterData(all: AllTags?) {
        if (all == null) return
        when (type) {
            // Example: custom tag A has users u1 and u2, and system tag B has u2 and u3. With
            // strangers selectable, the list is [A, B] and the count posted is 3; without them,
            // the list is [A] and the count is 2.
            TYPE_ALL -> {
                val tagList = ArrayList<TagResult>()
                all.cust?.let { tagList.addAll(it) }
                if (isStrangerSelectable) all.sys?.let { tagList.addAll(it) }
                mTagAdapter?.notifyNewData(tagList)
                // Count distinct users across all shown tags
                val set: MutableSet<TagUser> = HashSet()
                for (result in tagList) {
                    result.result?.let { set.addAll(it) }
                }
                RxBus.post(AdvancedFilterLimitRefresh(set.size))
            }
            // If the chosen list is null, the adapter keeps its old data, and only TYPE_ALL posts
            // a limit.
            TYPE_SYSTEM -> all.sys?.let { mTagAdapter!!.notifyNewData(it) }
            TYPE_CUST -> all.cust?.let { mTagAdapter!!.notifyNewData(it) }
        }
    }
}
