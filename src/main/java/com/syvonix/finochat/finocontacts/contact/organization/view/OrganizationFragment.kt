/*
 * Shows one level of an organization contact tree, or the external contacts grouped by
 * organization, in a list with an alphabet side bar and a select-all menu button. The arguments
 * choose a data source in fetchData; each source ends in refreshAfterRequest, which fills the
 * adapter and keeps the users in mUserList. The select-all button state is worked out from
 * mUserList against the host activity's joined members and candidates, seen through
 * ContactsCallback. The views must be set up in onViewCreated before fetchData runs, because the
 * lateinit adapter and empty view are used when results arrive.
 */
package com.syvonix.finochat.finocontacts.contact.organization.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.contacts.model.FragmentCallback
import com.syvonix.finochat.finocontacts.contact.organization.adapter.OrganizationAdapter
import com.syvonix.finochat.finocontacts.contact.organization.listener.ActionListener
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.model.contact.branch.BranchesList
import com.syvonix.finochat.model.db.ExternalUser
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.db.Organization
import com.syvonix.finochat.model.db.OrganizationUser
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SideBar
import com.syvonix.rx.lifecycle.requestWith

import java.net.SocketTimeoutException

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_fragment_organization.*

@SuppressLint("CheckResult")
class OrganizationFragment : BaseFragment(), ActionListener,FragmentCallback {

    // Created on first use. The side bar scrolls through this manager, and the list uses it too,
    // so both always share one instance.
    private val manager: LinearLayoutManager by lazy (LazyThreadSafetyMode.NONE){
        LinearLayoutManager(activity).apply {
            isSmoothScrollbarEnabled = true
        }
    }

    // Read once from the arguments. The second start overload never puts an id, so for it this is
    // null and fetchData loads by type.
    private val id by lazy (LazyThreadSafetyMode.NONE){ arguments!!.getString(EXTRA_BUNDLE_ID) }
    private val type by lazy (LazyThreadSafetyMode.NONE){ arguments!!.getString(EXTRA_BUNDLE_TYPE, null) }
    private val botType by lazy (LazyThreadSafetyMode.NONE){ arguments!!.getString(EXTRA_BOT_TYPE) }

    // Set in initListView. Every result path and onDestroyView use it, so it must be set before
    // fetchData and before the view is destroyed.
    private lateinit var adapter: OrganizationAdapter
    private lateinit var listView: RecyclerView
    private lateinit var alertDialog: View
    // The select-all menu is only built when this is 2. The shown code never assigns it, so it
    // stays 0 unless set elsewhere.
    private var mMode = 0
    // The select-all button from the menu's action view. It stays null until onCreateOptionsMenu
    // runs, and the ?. calls do nothing until then.
    private var mTextView: TextView? = null
    // The users from the latest successful load. refreshText and the select-all click compare them
    // against the host's joined and candidate lists.
    private val mUserList = ArrayList<OrganizationUser>()

    // Picks one loader from the arguments. The external-contacts marker id uses the stored
    // "org_name". A null id or "-1" loads a whole type. Any other id loads that node's children,
    // and type must not be null there.
    private fun fetchData() {
        when {
            id == EXTRA_EXTERNAL_CONTACTS_REQ -> getExternalContacts(arguments!!.getString("org_name"))
            id == null || id == "-1" -> getBranchesListByType(type!!)
            else -> getBranchesList(id!!, type!!)
        }
    }

    // Returns at once for "external" nodes, because their children come from the local database in
    // getExternalContacts and not from this request.
    private fun getBranchesList(id: String, type: String) {
        if(type == "external") {
            return
        }
        // Each returned branch is stamped with the type it was requested under, so later levels
        // keep the same contact type.
        contactsApi.getFscContactsDetail(contactType = type, id = id)
                .requestWith(this)
                .doOnNext { it.branches.forEach { contacts -> contacts.type = type } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ refreshAfterRequest(it) },
                        { networkException(it) }
                )
    }

    // Needs an active session, because the current user id is read with !!.
    private fun getBranchesListByType(type: String) {
        val myUserId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
        contactsApi.getFscContactType(myUserId, type, botType)
            .requestWith(this)
            .doOnNext {
                // Only bot lists of this kind get the isFriend flag. It is set from a local
                // friend-table lookup by fcid, done in doOnNext before observeOn switches to the
                // main thread.
                if(botType == "BotAllHolder") {
                    it.users.forEach {user ->
                        user.isFriend = DbService.daoSession.friendDao.queryBuilder().
                            where(FriendDao.Properties.ToFcid.eq(user.fcid)).unique() != null
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ refreshAfterRequest(it) },
                { networkException(it) }
            )
    }
    
    // Loads external contacts from the local database, with no network request.
    private fun getExternalContacts(orgName: String?) {
            // Runs on a background thread. Stored external users are joined by one ExternalUser
            // for each friend row, made from its toFcid, remark and roomId, with the other fields
            // zero or empty.
            Observable.fromCallable {
                val externalUsers = DbService.daoSession.externalUserDao.queryBuilder().list()
                DbService.daoSession.friendDao.queryBuilder().list().map {
                    externalUsers.add(ExternalUser(0L, it.toFcid, it.remark, 0L, "", it.roomId, "", 0L, 0))
                }
                externalUsers
            }.requestWith(this)
                .map { externalList ->
                    BranchesList().apply {
                        // Only users are filled here. Branches start empty and are filled by the
                        // subscriber below in the no-filter case.
                        users = ArrayList(externalList.map { it.wrapper })
                        branches = ArrayList<Organization>()
                    }
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // With a name, only users whose organization name contains it are kept. An
                    // fcid seen before is skipped, so duplicates appear once.
                    if(orgName != null) {
                        val filterExternal = ArrayList<OrganizationUser>()
                        val orgList = ArrayList<String>()
                        it.users.forEachIndexed { _, organizationUser ->
                            if(!orgList.contains(organizationUser.fcid)) {
                                val organizationName = AppUtils.getOrganizationName(organizationUser.fcid)
                                if(organizationName.contains(orgName)) {
                                    filterExternal.add(organizationUser)
                                    orgList.add(organizationUser.fcid)
                                }
                            }
                        }
                        it.users = filterExternal
                    } else {
                        // With no name, one "external" fold node is built for each distinct
                        // organization name with "@" removed. The users still travel with it.
                        val orgInfo = ArrayList<Organization>()
                        val orgCheck = ArrayList<String>()
                        val contactsSize = it.users.size
                        for (i in 0 until contactsSize) {
                            val org = AppUtils.getOrganizationName(it.users[i].fcid).replace("@", "")
                            if(!orgCheck.contains(org)) {
                                val contactInfo = Organization()
                                contactInfo.type = "external"
                                contactInfo.id = org
                                contactInfo.name = org
                                contactInfo.onclick = "fold"
                                contactInfo.icon = "http://203.0.113.10:30000/api/v1/chat/contact/manager/statics/department.png"
                                // The rank is the count of nodes found so far minus the index. For
                                // example, a second organization first seen at index 3 gets rank 1
                                // - 3 = -2.
                                contactInfo.rank = orgCheck.size - i
                                orgCheck.add(contactInfo.id)
                                orgInfo.add(contactInfo)
                            }
                        }
                        it.branches = orgInfo
                    }
                    refreshAfterRequest(it)
                },{
                    networkException(it)
                })
    }

    private fun initListView(view: View) {
        // botType is passed on, so the adapter can use it in its own selection checks.
        adapter = OrganizationAdapter(activity!!, this, botType)
        // Strangers are selectable unless the caller turned it off. The value comes from the
        // nonStranger argument of the start methods.
        adapter.strangerSelectable = arguments!!.getBoolean(EXTRA_BUNDLE_NON_FRIEND,true)
        adapter.meSelectable = false

        listView =  view.findViewById<RecyclerView>(R.id.organization_recycler_view).apply {
            setWillNotDraw(false)
            layoutManager = manager
            adapter = this@OrganizationFragment.adapter
        }
    }

    // Letter touches scroll the list. "↑" goes to the top, and a letter goes to the first item the
    // adapter reports for that character.
    private fun initSideBar(view: View) {
        sidebar.setTextView(view.findViewById(R.id.dialog))
        sidebar.isSorted = true
        sidebar.setOnTouchingLetterChangedListener(
                object : SideBar.OnTouchingLetterChangedListener {
                    override fun onTouchingLetterChanged(letter: String) {
                        if (letter == "↑") {
                            manager.scrollToPositionWithOffset(0, 0)
                        } else {
                            val position = adapter.getPositionByChar(letter[0])
                            // A negative position means no item starts with that letter, so the
                            // list stays where it is.
                            if (position >= 0) {
                                manager.scrollToPositionWithOffset(position, 0)

                            }
                        }
                    }

                })
    }

    private fun initAlert(view: View) {
        alertDialog =  view.findViewById<View>(R.id.contacts_no_member)
    }

    // The order matters. The adapter and empty view must exist before fetchData, because results
    // are delivered into them.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initListView(view)
        initSideBar(view)
        initAlert(view)
        fetchData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.finocontacts_fragment_organization, container, false)
    }

    // Disposes the adapter's subscriptions before the view is torn down.
    override fun onDestroyView() {
        adapter.disposeObservable()
        super.onDestroyView()
    }

    // The adapter supplies the index letters. An empty list hides the side bar instead of showing
    // an empty one.
    override fun onSideBarUpdate(list: ArrayList<String>) {
        if (list.isNotEmpty()) {
            sidebar.clear()
            sidebar.addAll(list)
            sidebar.visibility = View.VISIBLE
            sidebar.invalidate()
        } else {
            sidebar.visibility = View.GONE
        }
    }
    // A timeout gets its own short message. Any other error gets the generic network message. Both
    // are logged.
    private fun networkException(error: Throwable) {
        if (error is SocketTimeoutException) {
            Toast.makeText(requireActivity(), "服务连接超时", Toast.LENGTH_SHORT).show()
            Log.e(LOG_TAG, "networkException", error)
        } else {
            Toast.makeText(requireActivity(), R.string.error_please_check_the_network, Toast.LENGTH_LONG).show()
            Log.e(LOG_TAG, "networkException", error)
        }
    }

    // A count of zero shows only the empty view and leaves mUserList and the adapter untouched.
    private fun refreshAfterRequest(data: BranchesList) {
        if (data.count == 0) {
            alertDialog.visibility = View.VISIBLE
        } else {
            alertDialog.visibility = View.GONE
            data.users?.let {
                // Users are replaced, so a repeated fetch, as in onResume, does not list them twice.
                mUserList.clear()
                mUserList.addAll(it)
                // The button is enabled only in mode 2 and only when users came back. refreshText
                // and setTextClick may then change this again.
                mTextView?.isEnabled = mMode == 2 && data.users.isNotEmpty()
                refreshText()
                setTextClick(data.users.isEmpty())
            }
            adapter.notifyItemsInserted(data.branches, data.users, "")
        }
    }

    // The menu is only built in mode 2. It is then synced with any users already loaded, so a load
    // that finished earlier is reflected.
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (mMode != 2) {
            return
        }
        inflater.inflate(R.menu.finocontacts_menu_select_all_s, menu)
        val item = menu.findItem(R.id.selectAll)

        mTextView = item.actionView.findViewById(R.id.textBtn)
        refreshText()
        setTextClick(mUserList.isEmpty())
        super.onCreateOptionsMenu(menu, inflater)
    }

    // A true argument means there are no users, so the button is reset and disabled. Otherwise a
    // click toggles everything. If every user is already joined, unselectable or a candidate, all
    // are deselected. If not, all are selected.
    private fun setTextClick(ifChecked: Boolean) {
        if (ifChecked) {
            menuTitle(true)
            mTextView?.isEnabled = false
        } else {
            mTextView?.setOnClickListener {
                val contactFragment = activity as ContactsCallback
                val membersJoined = contactFragment.membersJoined()!!
                val candidatesList = contactFragment.candidatesList()!!

                // Joined or unselectable users are skipped; every other user must already be a candidate
                val check = mUserList.all {
                    membersJoined.contains(it.fcid) || !(contactFragment.isStrangerSelectable()
                            || (DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(it.fcid)).unique() != null))
                            || candidatesList.contains(it.fcid)
                }

                if (check) {
                    adapter.notifyAllChanged(false)
                    menuTitle(true)
                } else {
                    adapter.notifyAllChanged(true)
                    menuTitle(false)
                }
            }
        }
    }

    // Counts users the selection logic skips, and selectable users already chosen, then sets the
    // button title and enabled state from the two counts.
    private fun refreshText() {
        val fragment = activity as ContactsCallback

        val candidatesList = fragment.candidatesList()!!
        val size = mUserList.size

        var skipped = 0
        var chosen = 0
        mUserList.forEach {
            with (fragment) {
                // Users skipped by the selection logic are counted in skipped: already joined members,
                // or strangers when strangers are not selectable. Selectable users already chosen
                // are counted in chosen. `and` does not short-circuit, so the friend lookup runs even
                // for joined members.
                if (!membersJoined()!!.contains(it.fcid) and ((isStrangerSelectable()
                                || (DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(it.fcid)).unique() != null)))
                ) {
                    if(candidatesList.contains(it.fcid)) {
                        chosen += 1
                    }
                }else skipped += 1
            }
        }
            // If every user is skipped there is nothing to select, so the button is disabled.
            if (skipped == size) {
                menuTitle(true)
                mTextView?.isEnabled = false
            } else {
                // Shows "取消全选" only when every selectable user is already a candidate. With 5
                // users, skipped=2 and chosen=3, the title switches to cancel.
                if (chosen == size - skipped) {
                    menuTitle(false)
                } else menuTitle(true)
            }
    }

    // true shows the select-all label and false shows the cancel label. Either way the button is
    // enabled, and callers that want it disabled must do so after this call.
    private fun menuTitle(check: Boolean) {
        mTextView?.isEnabled = true
        mTextView?.text = if (check) "全选" else "取消全选"
    }

    // Adding a user may complete the selection, so the counts are redone.
    override fun onUserAdding() {
        refreshText()
    }

    // After a removal not every user is chosen, so the title goes back to select-all without
    // recounting.
    override fun onUserRemoving() {
        menuTitle(true)
    }

    override fun onRefresh() {
        adapter.notifyDataSetChanged()
    }

    // Only "mybots" lists react here. Friend bot lists are fetched again, and refreshAfterRequest
    // replaces mUserList. Lists of all bots are only redrawn.
    override fun onResume() {
        super.onResume()
        if (type == "mybots") {
            if (botType == "friend") {
                fetchData()
            } else if (botType == "BotAllHolder") {
                adapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        const val EXTRA_BUNDLE_ID = "EXTRA_BUNDLE_ID"
        const val EXTRA_BUNDLE_TYPE = "EXTRA_BUNDLE_TYPE"
        const val EXTRA_BUNDLE_NAME = "EXTRA_BUNDLE_NAME"
        const val EXTRA_BUNDLE_NON_FRIEND = "EXTRA_BUNDLE_NON_FRIEND"
        const val EXTRA_BUNDLE_ME_SELECTABLE = "EXTRA_BUNDLE_ME_SELECTABLE"
        const val EXTRA_BOT_TYPE = "EXTRA_BOT_TYPE"
        private const val LOG_TAG = "OrganizationFragment"
        const val EXTRA_EXTERNAL_CONTACTS_REQ = "com.syvonix.ExternalContacts.REQ"

        /**
         * Builds a fragment for one node, given by id and type. A null id makes fetchData load the
         * whole type.
         */
        @JvmStatic
        fun start(
            id: String?,
            type: String,
            name: String,
            nonStranger: Boolean = true,
            meSelectable: Boolean = true
        ): OrganizationFragment {
            return OrganizationFragment().apply {
                val args = Bundle()
                args.putString(EXTRA_BUNDLE_ID, id)
                args.putString(EXTRA_BUNDLE_TYPE, type)
                args.putString(EXTRA_BUNDLE_NAME, name)
                args.putBoolean(EXTRA_BUNDLE_NON_FRIEND, nonStranger)
                args.putBoolean(EXTRA_BUNDLE_ME_SELECTABLE, meSelectable)
                arguments = args
            }
        }

        /**
         * Marks the fragment as the external-contacts list. The name goes in as the display name
         * and also as the "org_name" filter that fetchData reads.
         */
        @JvmStatic
        fun startExternalContacts(nonStranger: Boolean = true,
                                  meSelectable: Boolean = true,
                                  orgName: String): OrganizationFragment {
            return OrganizationFragment().apply {
                val args = Bundle()
                args.putString(EXTRA_BUNDLE_ID, EXTRA_EXTERNAL_CONTACTS_REQ)
                args.putBoolean(EXTRA_BUNDLE_NON_FRIEND, nonStranger)
                args.putBoolean(EXTRA_BUNDLE_ME_SELECTABLE, meSelectable)
                args.putString(EXTRA_BUNDLE_NAME, orgName)
                args.putString("org_name", orgName)
                arguments = args
            }
        }

        /**
         * Builds a type-level fragment with no id. It is the only builder that passes a botType,
         * which affects friend marking and onResume.
         */
        @JvmStatic
        fun start(
            type: String,
            name: String,
            nonStranger: Boolean = true,
            meSelectable: Boolean = true,
            botType: String? = null
        ): OrganizationFragment {
            return OrganizationFragment().apply {
                val args = Bundle()
                args.putString(EXTRA_BUNDLE_TYPE, type)
                args.putString(EXTRA_BUNDLE_NAME, name)
                args.putBoolean(EXTRA_BUNDLE_NON_FRIEND, nonStranger)
                args.putBoolean(EXTRA_BUNDLE_ME_SELECTABLE, meSelectable)
                args.putString(EXTRA_BOT_TYPE, botType)
                arguments = args
            }
        }
    }
}
