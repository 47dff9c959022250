/*
 * Backs a RecyclerView that lists one level of an organization: the branch rows come first, sorted
 * by descending rank, and the staff rows follow them. notifyItemsInserted does the loading. It
 * sorts on background schedulers, builds the side-bar letter index and looks up which staff are
 * friends, then updates the adapter fields and redraws on the main thread. Selection mode, the
 * callback and the candidate list are read once from the activity at construction.
 * disposeObservable cancels any load still in flight.
 */
package com.syvonix.finochat.finocontacts.contact.organization.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.organization.holder.DepartmentViewHolder
import com.syvonix.finochat.finocontacts.contact.organization.holder.OrganizationUserHolder
import com.syvonix.finochat.finocontacts.contact.organization.listener.ActionListener
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.db.Organization
import com.syvonix.finochat.model.db.OrganizationUser
import com.syvonix.finochat.model.db.OrganizationUserWrapper
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Each subscribe result is kept in a Disposable field rather than being checked where it is
 * created.
 */
@SuppressLint("CheckResult")
class OrganizationAdapter(
        private val activity: Activity,
        internal val actionListener: ActionListener? = null,
        private val botType: String? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "OrganizationAdapter"

        /**
         * Positions 0 to mBranches.size - 1 are branch rows, and every later position is a user
         * row.
         */
        private const val VIEW_TYPE_BRANCH = 0
        private const val VIEW_TYPE_USER = 1

        const val CODE_USER_NOT_AVAILABLE = -10000

        /**
         * When botType equals this value, user rows are inflated with the bot item layout.
         */
        const val BOT_ALL_HOLDER = "BotAllHolder"
    }

    /**
     * Replaced wholesale on each load with the rank-sorted branches.
     */
    internal val mBranches = ArrayList<Organization>()
    /**
     * Reassigned to a freshly sorted list and never mutated in place. It is indexed by adapter
     * position minus the branch count.
     */
    internal var mUsers = emptyList<OrganizationUserWrapper>()
    /**
     * Holds the fcids that were found in the friend table. Each load adds to it.
     */
    internal val friends = HashSet<String>()

    /**
     * Ordered side-bar index: one uppercase letter per group, "↑" for pinned users and "#" for
     * names that do not start with a letter.
     */
    internal val mPinyinList = arrayListOf<String>()

    var strangerSelectable = true
    var meSelectable = false

    /**
     * matches() must cover the whole string, so only a single uppercase ASCII letter passes.
     */
    private val mRegex = Regex("[A-Z]")

    private var mCallback: ContactsCallback? = null
    @ContactsAdapter.SELECTABLE
    private var mSelectable: Int = 0
    private var mCandidatesList: List<String>? = null

    private var mDisposableBranch: Disposable? = null
    internal var mDisposableStaff: Disposable? = null

    internal var mSortBy: String? = null

    /**
     * If the activity does not implement ContactsCallback, mCallback and mCandidatesList stay null
     * and mSelectable stays 0.
     */
    init {
        if (activity is ContactsCallback) {
            mCallback = activity
            mSelectable = activity.selectStatus()
            mCandidatesList = activity.candidatesList()
        }
    }

    /**
     * Must be called once per user in sorted order. It keeps pinyin only on the first unpinned
     * user of each letter, so getPositionByChar lands on the group head. Example: "Bai" then "Bo"
     * means "B" is added for Bai, and Bo's pinyin becomes null.
     */
    internal fun processPinyin(wrapper: OrganizationUserWrapper) {
        val pinyin = wrapper.pinyin

        val c = pinyin.firstOrNull()?.toString()

        if (c != null && mRegex.matches(c)) {
            // Pinned users are indexed under "↑"
            if (wrapper.user.topTime != 0L) {
                if (!mPinyinList.contains("↑")) {
                    mPinyinList.add("↑")
                }
            } else {
                if (!mPinyinList.contains(c)) {
                    mPinyinList.add(c)
                } else {
                    wrapper.pinyin = null
                }
            }
        } else {
            if (!mPinyinList.contains("#")) {
                mPinyinList.add("#")
            }
        }
    }

    /**
     * Returns the adapter position of the first unpinned user whose kept pinyin starts with c, or
     * -1. Example: with 3 branches and a match at user index 2, the result is 5.
     */
    fun getPositionByChar(c: Char): Int {
        if (mUsers.isEmpty()) return -1

        mUsers.forEachIndexed { index, wrapper ->
            val firstChar = wrapper.pinyin?.get(0)
            if (firstChar != null && wrapper.user.topTime == 0L && firstChar == c) {
                return mBranches.size + index
            }
        }
        return -1
    }

    /**
     * Any position past the last branch index counts as a user row, whatever the list sizes are.
     */
    private fun viewType(position: Int): Int {
        return if (position <= (mBranches.size - 1)) {
            VIEW_TYPE_BRANCH
        } else {
            VIEW_TYPE_USER
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewType(position)
    }

    /**
     * When the first branch has type "external", user rows are left out of the count, so only
     * branches are shown.
     */
    override fun getItemCount(): Int {
        return if (mBranches.size < 1 || mBranches[0].type != "external") {
            mBranches.size + mUsers.size
        } else {
            mBranches.size
        }
    }

    fun disposeObservable() {
        mDisposableBranch?.dispose()
        mDisposableStaff?.dispose()
    }

    /**
     * Selects or deselects every eligible user, and only in MULTI mode with a non-empty list. It
     * skips members who have already joined, non-friends when strangers are not selectable, and
     * the current user unless meSelectable. Each remaining user is reported through onClicked or
     * onRemoved before the redraw.
     */
    fun notifyAllChanged(isAdded: Boolean) {
        if (mUsers.isNotEmpty() && mSelectable == ContactsAdapter.MULTI) {
            for (wrapper in mUsers) {
                if (wrapper.user.fcid in mCallback!!.membersJoined()!!) {
                    continue
                }

                if (!strangerSelectable) {
                    if (!friends.contains(wrapper.user.fcid)) {
                        continue
                    }
                }

                if (!meSelectable) {
                    val currentSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                    if (currentSession.myUserId == wrapper.user.fcid) {
                        continue
                    }
                }

                if (isAdded) {
                    mCallback?.onClicked(wrapper.user.fcid, wrapper.user.name)
                } else {
                    mCallback?.onRemoved(wrapper.user.fcid)
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Cancels earlier loads so that a slower stale load cannot overwrite newer data. The
     * comparator returns 1 when a.rank < b.rank, which puts higher ranks first.
     */
    fun notifyItemsInserted(branches: List<Organization>, staff: List<OrganizationUser>?, sortBy: String?) {
        mDisposableBranch?.dispose()
        mDisposableStaff?.dispose()

        mDisposableBranch = Observable.fromIterable(branches)
                .observeOn(Schedulers.io())
                .toSortedList { a, b ->
                    if (a.rank < b.rank) 1 else if (a.rank > b.rank) -1 else 0
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mBranches.clear()
                    mBranches.addAll(it)

                    // The index is rebuilt from scratch. With no branches and a non-empty staff
                    // list, "↑" is placed first, so it heads the side bar.
                    mPinyinList.clear()

                    if (mBranches.isEmpty()) {
                        if (staff != null && staff.isNotEmpty()) {
                            mPinyinList.add("↑")
                        }
                    }

                    // Any sortBy other than "rank" takes this path, including null.
                    if (sortBy != "rank") {
                        mDisposableStaff = Observable.fromIterable(staff ?: emptyList())
                                .observeOn(Schedulers.io())
                                .map {
                                    OrganizationUserWrapper(it)
                                }
                                .toSortedList(UserTopTimeComparator)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMapObservable {
                                    // Assigned on the main thread before the friend lookups
                                    // finish. The redraw happens only when the whole chain
                                    // completes.
                                    mUsers = it
                                    Observable.fromIterable(mUsers)
                                }
                                .map {
                                    // Still on the main thread here, so processPinyin mutates
                                    // mPinyinList and wrapper.pinyin in the sorted order.
                                    processPinyin(it)
                                    it.user.fcid
                                }
                                .observeOn(Schedulers.computation())
                                .map {
                                    // Runs on the computation scheduler. A user with no friend row
                                    // maps to "", and the filter below drops those entries.
                                    val fcid = DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(it)).unique()?.toFcid
                                    fcid ?: ""
                                }
                                .filter {
                                    it.isNotEmpty()
                                }
                                .toList()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    friends.addAll(it)
                                    // mSortBy changes only once the load succeeds, so the holders
                                    // keep the previous mode until the redraw.
                                    mSortBy = sortBy

                                    notifyDataSetChanged()
                                    // Only this path pushes the index to the side bar. The rank
                                    // path leaves mPinyinList holding just what was added above.
                                    actionListener?.onSideBarUpdate(mPinyinList)
                                }, {
                                    Log.e(TAG, "notifyItemsInserted_else", it)
                                })
                    } else {
                        // Rank ordering: users are sorted by UserRankComparator, and processPinyin
                        // is not called, so no letter groups are built.
                        mDisposableStaff = Observable.fromIterable(staff ?: emptyList())
                                .observeOn(Schedulers.io())
                                .map {
                                    OrganizationUserWrapper(it, true)
                                }
                                .toSortedList(UserRankComparator)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMapObservable {
                                    mUsers = it
                                    Observable.fromIterable(mUsers)
                                }
                                .observeOn(Schedulers.computation())
                                .map {
                                    // Same friend lookup as the other path: a missing friend row
                                    // becomes "" and is filtered out.
                                    DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(it.user.fcid)).unique()?.toFcid
                                            ?: ""
                                }
                                .filter {

                                    it.isNotEmpty()
                                }
                                .toList()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    friends.addAll(it)
                                    mSortBy = sortBy

                                    notifyDataSetChanged()
                                }, {
                                    Log.e(TAG, "notifyItemsInserted_rank", it)
                                })
                    }
                }, {
                    Log.e(TAG, "Branches", it)
                })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (viewType(position) == VIEW_TYPE_USER) {

            // Subtracting the branch count turns the adapter position into an index into mUsers.
            val wrapper = mUsers[position - mBranches.size]

            val userHolder = (holder as OrganizationUserHolder)

            userHolder.onBind(mSortBy, botType, wrapper, friends, strangerSelectable, meSelectable, mCandidatesList!!, actionListener)
        } else {
            (holder as DepartmentViewHolder).onBind(mBranches, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_BRANCH) {
            DepartmentViewHolder.create(activity.layoutInflater, parent, mCallback, strangerSelectable, meSelectable)
        } else {
            // BOT_ALL_HOLDER selects the bot row layout, and any other botType, including null,
            // uses the organization user layout.
            val userViewLayout = if (botType == BOT_ALL_HOLDER) {
                R.layout.finocontacts_item_contacts_bot
            } else {
                R.layout.finocontacts_item_organization_user
            }

            // The holder receives the selection mode read from the activity in init.
            OrganizationUserHolder(activity.layoutInflater.inflate(userViewLayout, parent, false), activity, mCallback, mSelectable)
        }
    }
}
