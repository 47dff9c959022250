/*
 * Shows one list of contact tags in a RecyclerView: system tags, custom tags, or both together,
 * chosen by the type passed in through args. Once the activity exists, fetchTagsData loads all
 * tags for the current session's user on an IO thread. It hands the result to initAdapterData on
 * the main thread, which picks the slice for this fragment's type and updates the empty state. Two
 * RxBus subscriptions keep sibling lists in step: RefreshTagsManagerViews triggers a fresh fetch,
 * and OrdinaryTagsAdaptersChanged redraws the adapter. statusLayoutManager is set in onViewCreated
 * and must exist before initAdapterData runs.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.views

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.view.showStatus
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.getContactsApi
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterLimitRefresh
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter.TagsListAdapter
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.OrdinaryTagsAdaptersChanged
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.RefreshTagsManagerViews
import com.syvonix.finochat.model.tags.AllTags
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

@SuppressLint("CheckResult")
class TagsTypesFragment : BaseFragment() {

    /**
     * Defaults to true when the key is absent or there are no arguments at all, and is only read
     * for the TYPE_ALL list, where false leaves system tags out.
     */
    private val isStrangerSelectable by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getBoolean(
                EXTRA_STRANGLE_SELECTABLE, true) ?: true
    }

    /**
     * Falls back to TYPE_SYSTEM when the key is missing, but is null when arguments itself is
     * null, so the adapter below needs an arguments bundle.
     */
    private val type by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(TYPE, TYPE_SYSTEM)
    }

    /**
     * Created on first access in onViewCreated, which needs the fragment to be attached to an
     * activity.
     */
    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TagsListAdapter(activity!!, type!!)
    }

    private lateinit var statusLayoutManager: StatusLayoutManager

    companion object {
        const val TYPE_ALL = "TYPE_ALL"
        const val TYPE_SYSTEM = "TYPE_SYSTEM"
        const val TYPE_CUST = "TYPE_CUST"
        const val TYPE = "TYPE"
        private const val EXTRA_STRANGLE_SELECTABLE = "EXTRA_STRANGLE_SELECTABLE"
        const val LOG_TAG = "TagsTypesFragment"

        /**
         * Builds the bundle read by the type and isStrangerSelectable delegates above.
         */
        fun args(type: String, isStrangerSelectable: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putString(TYPE, type)
            bundle.putBoolean(EXTRA_STRANGLE_SELECTABLE, isStrangerSelectable)
            return bundle
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.finocontacts_fragment_tags_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wraps the tag list so the empty layout can stand in for it, and that layout's button
        // opens the tag creator with request code 0.
        statusLayoutManager = StatusLayoutManager.Builder(requireView().findViewById<RecyclerView>(R.id.tagList))
                .setEmptyLayout(R.layout.layout_tag_empty)
                .build()
        statusLayoutManager.run {
            emptyLayout.findViewById<Button>(R.id.create_tag)
                    .setOnClickListener { TagManagerActivity.startCreateForResult(activity!!, 0) }
        }

        with(requireView().findViewById<RecyclerView>(R.id.tagList)) {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
            setWillNotDraw(false)
        }

        // A change in the "all" list refreshes the other lists, and any other change refreshes the "all" list
        RxBus.asObservable().filter { it is OrdinaryTagsAdaptersChanged }.cast(
                OrdinaryTagsAdaptersChanged::class.java).bindToLifecycle(this).filter { event ->
                    when (event.type) {
                        // An event from the all list passes only in the other fragments, and any
                        // other event passes only in the all fragment, so a list never redraws
                        // from its own event.
                        Companion.TYPE_ALL -> {
                            this@TagsTypesFragment.type != Companion.TYPE_ALL
                        }
                        else -> {
                            this@TagsTypesFragment.type == Companion.TYPE_ALL
                        }
                    }
        }.subscribe {
            // Only redraws the data already held; nothing is fetched again.
            mAdapter.notifyDataSetChanged()
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.fetchTagsData()

        // Bound until DESTROY_VIEW so it stops together with the view whose status layout it
        // updates; each event issues a new request.
        RxBus.asObservable()
                .filter { it is RefreshTagsManagerViews }
                .cast(RefreshTagsManagerViews::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe {
                    this.fetchTagsData()
                }
    }


    private fun fetchTagsData() {
        // Asserts currentSession is non-null, so a logged-in session is required; on error the
        // failure is only logged and the list keeps its previous content.
        getContactsApi()
                .getAllTags(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    initAdapterData(it)
                }, { Log.e(LOG_TAG, "fetchTagsData", it) })

    }

    private fun initAdapterData(tagsModel: AllTags?) {
        // A null response leaves both the list and the empty state as they were.
        if (tagsModel == null) {
            return
        }
        when (type) {
            TYPE_ALL -> {
                // Custom tags come first, then system tags when isStrangerSelectable allows them.
                val temp: MutableList<TagResult> = arrayListOf()
                tagsModel.cust?.let(temp::addAll)
                if (isStrangerSelectable)
                    tagsModel.sys?.let(temp::addAll)
                mAdapter.setDataChanged(temp)

                // Users are gathered in a HashSet so duplicates collapse by TagUser equality, for
                // example tags holding {A,B} and {B,C} post a count of 3.
                val contactList = hashSetOf<TagUser>()
                temp.forEach {
                    it.result?.let(contactList::addAll)
                }
                RxBus.post(AdvancedFilterLimitRefresh(contactList.size))
            }
            TYPE_SYSTEM -> {
                mAdapter.setDataChanged(tagsModel.sys)
            }
            TYPE_CUST -> {
                mAdapter.setDataChanged(tagsModel.cust)
            }
            else -> {
            }
        }
        // Passes true only when the adapter is empty and this is not the system list; an unknown
        // type leaves the adapter untouched but still reaches this check.
        statusLayoutManager.showStatus(mAdapter.itemCount == 0 && type != TYPE_SYSTEM)
    }
}
