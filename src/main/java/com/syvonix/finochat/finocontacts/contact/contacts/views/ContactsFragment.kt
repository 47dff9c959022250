/*
 * Shows the user's contacts as an expandable list of groups and rebuilds that list whenever
 * contact data changes. Fixed entries (new conversation, tags, create group by tags, plugin menu
 * items) are built synchronously in onActivityCreated. Friends, dynamic groups and external
 * contacts arrive asynchronously from the local database and from ContactManager. Every result
 * ends in sortData, which assembles mContactsGroupData either in a default order or in the
 * plugin-supplied mGroupOrder and hands it to ContactsAdapter. Session events and RxBus
 * ContactsUIEvent messages trigger the reloads, and mode (taken from a ContactsCallback host)
 * switches group clicks between browsing and selecting.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsNewFriendWrapper
import com.syvonix.finochat.finocontacts.contact.contacts.model.FragmentCallback
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finocontacts.contact.tags.browser.view.TagsBrowserActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesActivity
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.contact.ContactGroupWrapper
import com.syvonix.finochat.model.contact.branch.BranchesList
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.db.GroupBusiness
import com.syvonix.finochat.model.db.GroupDynamic
import com.syvonix.finochat.model.db.Organization
import com.syvonix.finochat.model.db.OrganizationDao
import com.syvonix.finochat.model.db.OrganizationUser
import com.syvonix.finochat.model.db.OrganizationUserDao
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.ContactManager
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.isSameDomain
import com.syvonix.finochat.repository.matrix.waitReady
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdk.IPluginManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.views.AnimatedExpandableListView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.User
import org.gallarel.androidsdk.util.JsonUtils

import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.TimeUnit

import com.syvonix.finochat.utils.Log

/**
 * 联系人或者邀请的人
 */
@SuppressLint("CheckResult")
class ContactsFragment : BaseFragment(), FragmentCallback {


    /**
     * Holds the running getContactsGroups load so that a new call disposes it first; otherwise two
     * overlapping loads would both overwrite the group fields and call sortData.
     */
    private var contactsGroupsDisposable: Disposable? = null
    /**
     * Holds the running refreshUIFromDB load; a new call, for example from a burst of presence
     * updates, cancels the previous one.
     */
    private var uiDbDisposable: Disposable? = null

    /**
     * 刷新事件
     */
    private val mRefreshSubject = PublishSubject.create<Boolean>()

    /**
     * Resolved once when the fragment is constructed; construction throws if there is no current
     * session, so every later use may assume a session.
     */
    private val mSession = ServiceFactory.getInstance().sessionManager.getCurrentSession() ?: throw NullPointerException()


    /**
     * Registered on the session's data handler in onActivityCreated and removed in onDestroyView,
     * so callbacks only arrive while the view exists.
     */
    private var mEventsListener: MXEventListener = object : MXEventListener() {

        /**
         * 同步数据完成的回调
         */
        override fun onInitialSyncComplete(toToken: String?) {
            // Does not refresh directly; it feeds the debounced subject set up in init, which then
            // reloads the invite entry.
            mRefreshSubject.onNext(true)
        }

        // Wraps the event in a one-item Observable bound to DESTROY_VIEW, so the filters below run
        // on the computation scheduler and a late event after the view is gone is dropped.
        override fun onLiveEvent(event: Event, roomState: RoomState?) {
            Observable.just(0).bindUntilEvent(this@ContactsFragment, FragmentEvent.DESTROY_VIEW)
                    .filter {
                        // Events received before the initial sync are skipped, because
                        // onInitialSyncComplete already requests a refresh once sync finishes.
                        mSession.dataHandler?.isInitialSyncComplete == true
                    }
                    .filter {
                        // Only membership changes matter here; events whose content has no
                        // membership, or any other value, stop at this filter.
                        val content = JsonUtils.toEventContent(event.contentAsJsonObject)
                        val membership = content?.membership

                        return@filter membership == "invite" ||
                                membership == "leave" ||
                                membership == "join"
                    }
                    .filter {
                        // Keeps only changes to this user's own membership, such as being invited
                        // to or leaving a room, which is what the invite entry counts.
                        event.stateKey == mSession.myUserId
                    }
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{
                        // Several matching events in quick succession collapse into a single
                        // refreshNewFriend through the 400 ms debounce.
                        mRefreshSubject.onNext(true)
                    }
        }

        override fun onPresenceUpdate(event: Event?, user: User?) {
            // The super call still runs for a null user; only the database lookup below is
            // skipped.
            super.onPresenceUpdate(event, user)
            if (user == null) {
                return
            }
            Observable.fromCallable {
                // RxJava 2 fromCallable cannot emit null, so a missing friend is mapped to the
                // NULL_FRIEND sentinel and filtered out in the next step.
                DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(user.user_id)).unique() ?: Friend.NULL_FRIEND
            }.filter {
                // Presence changes of users who are not cached friends do not reload anything.
                it != Friend.NULL_FRIEND
            }.bindToLifecycle(this@ContactsFragment)
                .asyncIO()
                .subscribe({
                    // Runs on the main thread through asyncIO's scheduling; the reload itself
                    // disposes any earlier one still in flight.
                    refreshUIFromDB()
                }, {
                    Log.e(LOG_TAG, "onPresenceUpdate", it)
                })
        }
    }

    /**
     * Read from the host activity's intent on first access and then cached; if the activity or
     * extra is missing the value is 0. No locking is done, so it is meant to be read from one
     * thread.
     */
    private val mExtraStatus: Int by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getIntExtra("EXTRA_STATUS", 0) ?: 0
    }

    /***
     * 业务分组数据
     */
    private var mContactsGroupData = ArrayList<ContactGroupWrapper>()
    /**
     * 动态分组
     */
    internal val mContactsDynamic = ArrayList<ContactGroupWrapper>()
    /**
     * 邀请群组
     */
    private var mNewFriend: ContactGroupWrapper? = null

    /**
     * Placeholder "新的会话" entry; sortData shows it only when mNewFriend is null, meaning there are
     * no pending invites.
     */
    private var mNewFriendDefault: ContactGroupWrapper? = null

    /**
     * 好友分组
     */
    private var mContactsFriend: ContactGroupWrapper? = null


    /**
     * 固定分组
     */
    private var mContactsFix: ContactGroupWrapper? = null


    /**
     * Only created when the host is in the create-room-by-selector status; otherwise it stays null
     * and sortData skips it.
     */
    private var mCreateGroupByTags: ContactGroupWrapper? = null

    /**
     * 注入的分组
     */
    private var mContactsInject: ArrayList<ContactGroupWrapper>? = null

    /**
     * Plugin-defined order of group keys; an empty list makes sortData use its built-in order
     * instead.
     */
    private var mGroupOrder: List<String>

    /**
     * Set only when external contacts exist and the mode or status allows them; sortData adds it
     * in the default order only.
     */
    var mExternalFriend: ContactGroupWrapper? = null

    /**
     * Created in initView; every method that calls refresh on it runs after onCreateView.
     */
    private lateinit var mAdapter: ContactsAdapter
    /**
     * 模式，参数
     */
    @ContactsAdapter.SELECTABLE
    var mode = 0
    /**
     * Non-null only when the host activity implements ContactsCallback; in selection mode it
     * receives pushed fragments and answers isStrangerSelectable.
     */
    private var mCallback: ContactsCallback? = null
    private lateinit var mListView: AnimatedExpandableListView

    /**
     * The group order is fixed for the fragment's lifetime; plugin changes after construction are
     * not picked up.
     */
    init {
        mGroupOrder = ServiceFactory.getInstance().pluginManager.contactsGroupOrder

        // Bound to DESTROY rather than DESTROY_VIEW so the subscription survives view recreation.
        // Example: events at 0, 100 and 200 ms produce one refreshNewFriend at about 600 ms.
        mRefreshSubject.debounce(400L, TimeUnit.MILLISECONDS).bindUntilEvent(this@ContactsFragment, FragmentEvent.DESTROY)
                .subscribe{
                    refreshNewFriend()
                }
    }

    /**
     * 数据聚合算法
     */
    private fun contactsSort(contactGroup: GroupBusiness): MutableList<Friend> {
        // Letters that already have a section header; each letter (and the '·' bucket) gets at
        // most one header.
        val set = HashSet<Char>()
        val friendArrayList = ArrayList<Friend>()
        // 过滤同域的成员
        for (friend in contactGroup.RCSContacts) {
            // Friends outside the current user's domain are dropped before sorting.
            if (isSameDomain(friend.toFcid, mSession.myUserId)) {
                friendArrayList.add(friend)
            }
        }
        val result = friendArrayList.toMutableList()
        // 将好友聚合为拼音
        result.forEach {
            // The header field is cleared first because these Friend objects are reused, and a
            // header from an earlier sort would otherwise survive in the wrong place.
            it.chara = null
            // Sort key is the uppercased spelling of the trimmed display name from RemarkManager;
            // for example a name spelled "li ming" gives the key "LI MING".
            it.pinyin = CharacterParser.getInstance().getSpelling(RemarkManager.globalDisplayName(it.toFcid).trim()).uppercase()
        }
        //排序
        result.sortWith(ContactsComparator)
        // Walks the sorted list and marks the first friend of each initial with a header letter in
        // chara, which the adapter can use as a section title.
        for (friend in result) {
            var letter = friend.pinyin.first().uppercaseChar()
            // Bots never receive a header and do not consume a letter. Example: for the sorted
            // keys "ALICE", a bot with "ABOT" and "ADAM", only ALICE gets "A"; if the bot came
            // first, ALICE would still get "A".
            if (friend.isBot || letter in 'A'..'Z') {
                if (!friend.isBot && !set.contains(letter) ) {
                    friend.chara = letter.toString()
                    set.add(letter)
                }
            } else {
                // Any initial outside A to Z, such as a digit, falls into a single '·' bucket
                // whose first member gets the header.
                letter = '·'
                if (!set.contains(letter)) {
                    friend.chara = letter.toString()
                    set.add(letter)
                }
            }
        }
        // Returns the same Friend instances that are held in contactGroup.RCSContacts, now ordered
        // and with headers set.
        return result
    }

    /**
     * 通过标签建群
     */
    private fun createGroupByTags() {
        // Only the create-room-by-selector flow shows this entry.
        if (mExtraStatus != SelectorActivity.EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR) {
            return
        }


        mCreateGroupByTags = ContactGroupWrapper().apply {
            groupType = "GroupCreateByTags"
            resId = R.drawable.sdk_contacts_ic_label
            listener = View.OnClickListener {
                // The result comes back in onActivityResult under REQUEST_CODE_TAGS_CREATE_GROUP,
                // where the host is finished or the room is opened.
                TagsTypesActivity.startForResult(this@ContactsFragment, 1, REQUEST_CODE_TAGS_CREATE_GROUP)
            }
            // Kept as an empty list so the adapter finds an object list like on the other fixed
            // entries.
            `object` = ArrayList<Any>()
            groupDynamic = GroupDynamic().apply {
                name = "标签建群"
            }
        }
    }

    /**
     * Fetches one dynamic group's branches and users, caches them per type, and on success fills
     * the matching wrapper's items and expands it at groupPosition. It runs when a fold group is
     * clicked.
     */
    private fun getContactsGroupItems(groupDynamic: GroupDynamic, groupPosition: Int) {
        val type = groupDynamic.type
        val id = groupDynamic.id
        contactsApi.getFscContactType(mSession.myUserId, type)
                .compose(this.bindToLifecycle())
                .doOnNext { branchesList ->
                    branchesList.branches?.let { branches ->
                        branches.forEach {
                            // Each row is stamped with the group type so that the per-type delete
                            // below and the fallback query can find it.
                            it.type = type
                        }
                        val organizationDao = DbService.daoSession.organizationDao
                        // All cached rows of this type are deleted before inserting, so branches
                        // the server no longer returns disappear from the cache; this runs on the
                        // io thread.
                        organizationDao.queryBuilder()
                                .where(OrganizationDao.Properties.Type.eq(type))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities()
                        organizationDao.insertOrReplaceInTx(branchesList.branches)
                    }

                    // Users are replaced in the same delete-then-insert way as branches,
                    // independently of whether branches were present.
                    branchesList.users?.let { users ->
                        users.forEach {
                            it.type = type
                        }
                        val organizationUserDao = DbService.daoSession.organizationUserDao
                        organizationUserDao.queryBuilder()
                                .where(OrganizationUserDao.Properties.Type.eq(type))
                                .buildDelete()
                                .executeDeleteWithoutDetachingEntities()
                        organizationUserDao.insertOrReplaceInTx(branchesList.users)
                    }

                }
                .onErrorReturn {
                    // On any error, including a failed request, the cached rows of the same type
                    // are returned instead, so the group still opens while offline.
                    BranchesList().apply {
                        branches = DbService.daoSession.organizationDao.queryBuilder()
                                .where(OrganizationDao.Properties.Type.eq(type))
                                .list() as java.util.ArrayList<Organization>?
                        users = DbService.daoSession.organizationUserDao.queryBuilder()
                                .where(OrganizationUserDao.Properties.Type.eq(type))
                                .list() as java.util.ArrayList<OrganizationUser>?
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    mContactsGroupData.forEach {
                        // A wrapper is matched on both type and id; the first match gets the items
                        // and is expanded, and the return stops the loop. If no wrapper matches,
                        // nothing expands.
                        if (it.groupDynamic?.type == type && it.groupDynamic?.id == id) {
                            it.items = items
                            mAdapter.refresh(mContactsGroupData)
                            mListView.expandGroupWithAnimation(groupPosition)
                            return@subscribe
                        }
                    }
                }, {
                    Log.e(LOG_TAG, "getContactsGroupItems", it)
                })
    }

    /**
     * 从远程获取联系人
     */
    private fun getContactsGroups() {
        // Any earlier load is disposed first so only the latest one writes the fields.
        contactsGroupsDisposable?.dispose()
        // The cached database result and the remote aggregation are merged, so sortData runs once
        // for each; if aggregation fails, a second database read replaces it, so the stream still
        // emits and completes without error.
        contactsGroupsDisposable = loadContactsFromDB()
                .mergeWith(loadContactsFromAggregation().onErrorResumeNext(loadContactsFromDB()))
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.computation())
                .doOnNext { contactGroup ->
                    contactsSort(contactGroup)?.let { friendArrayList->
                        if (friendArrayList.isNotEmpty()) {
                            // Built on the computation thread; when the sorted list is empty the
                            // previous friend group is kept. Bots are excluded from the contacts
                            // shown.
                            mContactsFriend = ContactGroupWrapper().apply {
                                groupType = "GroupContact"
                                contacts = friendArrayList.filterTo(ArrayList()) { friend ->
                                    !friend.isBot
                                }
                            }
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { contactGroup ->
                    //动态
                    val contactGroups = contactGroup.CustomContacts
                    if (contactGroups != null) {
                        // Dynamic groups are replaced as a whole on each emission, but only when
                        // the result contains a list; a null list keeps the previous groups.
                        mContactsDynamic.clear()
                        mContactsDynamic.addAll(contactGroups.map { dynamic ->
                            ContactGroupWrapper().apply {
                                groupDynamic = dynamic
                            }
                        })
                    }

                    //外部联系人
                    if (mode == ContactsAdapter.NONE || mExtraStatus == SelectorActivity.EXTRA_STATUS_ROOM_FOR_RESULT || mExtraStatus == SelectorActivity.EXTRA_STATUS_SHARE_CHANNEL_ADDING) {
                        // External contacts appear in browse mode, or when the host picks a room
                        // for a result or adds to a share channel.
                        val list = contactGroup.ExternalContacts
                        if (null != list && list.isNotEmpty()) {
                            // This listener opens the external-contacts organization screen with
                            // the external contacts request key.
                            mExternalFriend = ContactGroupWrapper().apply {
                                groupType = "GroupExtContact"
                                listener = View.OnClickListener {
                                    activity?.let {
                                        OrganizationActivity.start("com.syvonix.ExternalContacts.REQ", "", it)
                                    }
                                }
                            }
                        }
                    }
                }
                .subscribe({
                    // sortData runs for every emission, so the list is rebuilt once from the cache
                    // and once more from the server.
                    sortData()
                }, {
                    Log.e(LOG_TAG, "getContactsGroups", it)
                })

    }


    /**
     * Inflates the layout, creates the adapter for the given mode and installs the group click
     * handler that decides what each kind of group does.
     */
    private fun initView(activity: Activity, inflater: LayoutInflater, container: ViewGroup?, mode: Int): View? {
        val view = inflater.inflate(R.layout.finocontacts_fragment_contacts, container, false)!!
        mAdapter = ContactsAdapter(activity, mode)
        mListView = view.findViewById(R.id.contact_list)

        mListView.setAdapter(mAdapter)
        // Every branch ends in a true return, so the list never expands a group by itself;
        // expansion only happens through the explicit calls here and in sortData and
        // getContactsGroupItems.
        mListView.setOnGroupClickListener { parent, v, groupPosition, id ->

            val contactGroupWrapper = mAdapter.getGroup(groupPosition) as ContactGroupWrapper
            val groupDynamic = contactGroupWrapper.groupDynamic
            if (mode == ContactsAdapter.NONE) {
                when (contactGroupWrapper.groupType) {
                    "GroupContact" -> {
                        // In browse mode the friend group opens without animation and logs a
                        // statistics event; it closes with animation.
                        if (parent.isGroupExpanded(groupPosition)) {
                            (parent as AnimatedExpandableListView).collapseGroupWithAnimation(groupPosition)
                        } else {
                            (parent as AnimatedExpandableListView).expandGroup(groupPosition)
                            StatisticsManager.onEvent("click", "work_contacts_myfriends")
                        }
                        return@setOnGroupClickListener true
                    }

                    "GroupExtContact" -> {
                        // In browse mode external contacts open a separate activity; selection
                        // mode pushes a fragment instead.
                        OrganizationActivity.start("com.syvonix.ExternalContacts.REQ", "", activity)
                        return@setOnGroupClickListener true
                    }

                    "GroupDynamic" -> {
                        // Dynamic groups dispatch on onclick: fold loads items and then expands,
                        // window opens the organization screen, href opens a web page, and any
                        // other value shows a toast.
                        when (groupDynamic.onclick) {
                            ACTION_FOLD -> {
                                if (parent.isGroupExpanded(groupPosition)) {
                                    (parent as AnimatedExpandableListView).collapseGroupWithAnimation(groupPosition)
                                } else {
                                    // Expansion is not done here; it happens in
                                    // getContactsGroupItems once its items have loaded or the
                                    // cached rows have been read.
                                    getContactsGroupItems(groupDynamic, groupPosition)
                                    if (groupDynamic.type == "customer") {
                                        StatisticsManager.onEvent("click", "work_contacts_mycustomer", "id" to groupDynamic.type)
                                    }
                                    if (groupDynamic.type == "branches") {
                                        StatisticsManager.onEvent("click", "work_contacts_mygroup", "id" to groupDynamic.type)
                                    }
                                }
                                return@setOnGroupClickListener true
                            }

                            ACTION_WINDOW -> {
                                OrganizationActivity.start(activity, groupDynamic.id, groupDynamic.type, groupDynamic.name)
                                return@setOnGroupClickListener true
                            }

                            ACTION_HREF -> {
                                WebViewActivity.start(activity, groupDynamic.url)
                                return@setOnGroupClickListener true
                            }

                            else -> {
                                val toast = Toast.makeText(requireActivity(), "尚未支持${groupDynamic.onclick}功能", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }

                    }

                    "GROUP_NEW_FRIEND_DEF" -> {
                        // New conversation, tag and create-by-tag entries carry their own
                        // listener, set where the wrapper was built.
                        contactGroupWrapper.listener.onClick(v)
                    }

                    "GroupFix" -> { // 固定成员（标签）
                        contactGroupWrapper.listener.onClick(v)
                    }

                    "GroupCreateByTags" -> { //标签建群
                        contactGroupWrapper.listener.onClick(v)
                    }

                    "GroupInject" -> {
                        // The wrapper's object holds the plugin MenuItem stored by
                        // loadContactsInject; it is handed to the plugin's menu select listener.
                        val item = contactGroupWrapper.`object` as IPluginManager.MenuItem?
                        ServiceFactory.getInstance().pluginManager.contactsMenuSelectListener?.onMenuSelect(activity, item!!, null)
                        return@setOnGroupClickListener true
                    }
                }


            } else {
                when (contactGroupWrapper.groupType) {
                    "GroupContact" -> {
                        if (parent.isGroupExpanded(groupPosition)) {
                            (parent as AnimatedExpandableListView).collapseGroupWithAnimation(groupPosition)
                        } else {
                            (parent as AnimatedExpandableListView).expandGroupWithAnimation(groupPosition)
                        }
                        return@setOnGroupClickListener true
                    }

                    "GroupExtContact" -> {
                        // In selection mode, screens are pushed as fragments through the callback
                        // so the selection stays inside the host; strangers are selectable by
                        // default when there is no callback.
                        val fragment = OrganizationFragment.startExternalContacts(mCallback?.isStrangerSelectable()
                                ?: true, false, "")
                        mCallback?.pushFragment(fragment)
                        return@setOnGroupClickListener true
                    }


                    "GroupDynamic" -> {
                        // Selection mode has no href branch, so href groups fall through to the
                        // toast.
                        when (groupDynamic.onclick) {
                            ACTION_FOLD -> { // fold
                                if (parent.isGroupExpanded(groupPosition)) {
                                    (parent as AnimatedExpandableListView).collapseGroupWithAnimation(groupPosition)
                                } else {
                                    getContactsGroupItems(groupDynamic, groupPosition)
                                }
                                return@setOnGroupClickListener true
                            }

                            ACTION_WINDOW -> {
                                // The fragment is opened with the group's id, type and name plus
                                // the callback's stranger setting, defaulting to true.
                                val fragment = OrganizationFragment.start(groupDynamic.id, groupDynamic.type, groupDynamic.name, mCallback?.isStrangerSelectable()
                                        ?: true)
                                mCallback?.pushFragment(fragment)
                                return@setOnGroupClickListener true
                            }

                            else -> {
                                val toast = Toast.makeText(requireActivity(), "尚未支持${groupDynamic.onclick}功能", Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }

                    }

                    "GroupFix" -> { // 固定成员
                        contactGroupWrapper.listener.onClick(v)
                    }

                    "GroupCreateByTags" -> { // 标签建群
                        contactGroupWrapper.listener.onClick(v)
                    }
                }

            }
            // Marks the click as consumed for group types not matched above as well.
            true
        }

        return view
    }

    /** 固定分组
     *
     */
    private fun loadContactsFix() {
        // The tags entry exists only in browse mode.
        if (mode != ContactsAdapter.NONE) {
            return
        }
        // Included when there is no configured order or the order names GroupFix.
        if (mGroupOrder.isEmpty() || mGroupOrder.contains("GroupFix")) {
            // This list is the fixed group's object; sortData may later add the "my bots" dynamic
            // group into it.
            val itemList = ArrayList<Any>()

            mContactsFix = ContactGroupWrapper().apply {
                groupType = "GroupFix"
                resId = R.drawable.sdk_contacts_ic_label
                // Opens the tag browser; the click is routed here from initView through the
                // wrapper's listener.
                listener = View.OnClickListener { v ->
                    TagsBrowserActivity.start(activity)
                }
                groupDynamic = GroupDynamic().apply {
                    name = "标签"
                }
                `object` = itemList
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadContactsFromAggregation(): Observable<GroupBusiness> {
        // Remote contact aggregation; getContactsGroups falls back to the database when it errors.
        return ContactManager.fetchContact()
    }

    @SuppressLint("CheckResult")
    private fun loadContactsFromDB(): Observable<GroupBusiness> {
        // Builds a GroupBusiness from the local cache: all dynamic groups, non-bot friends in the
        // user's own domain, and all external users, read on the io scheduler.
        return Observable.fromCallable {
            val groupBusiness = GroupBusiness()
            val groupDynamic = DbService.daoSession.groupDynamicDao.queryBuilder().list()
            groupBusiness.CustomContacts = groupDynamic
            // Bots are already excluded by the query, and contactsSort applies a domain check once
            // more.
            val cachedFriends = DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.IsBot.eq(false)).list().filter { friend -> Friend.sameDomain(friend.toFcid, mSession.myUserId) }
            groupBusiness.RCSContacts = cachedFriends
            val externalFriends = DbService.daoSession.externalUserDao.queryBuilder().list()
            groupBusiness.ExternalContacts = externalFriends
            groupBusiness
        }.subscribeOn(Schedulers.io())
    }

    /**
     * 插件注入的分组
     */
    private fun loadContactsInject() {
        // Plugin menu entries are only shown in browse mode.
        if (mode != ContactsAdapter.NONE) {
            return
        }
        // Included when there is no configured order or the order names GroupInject.
        if (mGroupOrder.isEmpty() || mGroupOrder.contains("GroupInject")) {
            val items = ServiceFactory.getInstance().pluginManager.contactsMenuItems
            if (items != null && items.isNotEmpty() && mode == ContactsAdapter.NONE) {
                // The size given here is only an initial capacity; the list holds one wrapper per
                // plugin item.
                mContactsInject = ArrayList(mGroupOrder.size)
                for (item in items) {
                    val contactGroup = ContactGroupWrapper()
                    contactGroup.groupType = "GroupInject"
                    contactGroup.actionId = item.id
                    contactGroup.resId = item.iconRes

                    // The plugin item is kept on the wrapper so the click handler can pass it back
                    // to the plugin.
                    contactGroup.`object` = item
                    val groupDynamic = GroupDynamic()
                    groupDynamic.name = item.name
                    contactGroup.groupDynamic = groupDynamic
                    mContactsInject!!.add(contactGroup)
                }
            }
        }
    }

    /**
     * 邀请的会话数据
     */
    private fun loadNewConversation() {
        // Loads room summaries off the main thread and keeps only pending invites, an empty list
        // when there are none.
        Observable.fromCallable { RoomSummaryUtils.loadRoomSummaries(mSession) }
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .map {
                    it.inviteSummaries ?: emptyList<RoomSummary>()
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ summaries ->
                    if (summaries != null && summaries.isNotEmpty()) {
                        // The invite entry is built from the invite count and the first invite
                        // summary.
                        mNewFriend = ContactsNewFriendWrapper(context!!, summaries.size, summaries[0])
                    } else {
                        mNewFriend = null
                    }
                    // sortData runs after each result; on error it is not called and the previous
                    // list stays.
                    sortData()
                }, {
                    Log.e(LOG_TAG, "loadNewConversation", it)
                })
    }

    /**
     *邀请群聊
     */
    private fun newFriend() {
        // Outside the plain status, the placeholder is built only when the config hides invite
        // rooms; in the plain status it is always built.
        if (mExtraStatus != SelectorActivity.EXTRA_STATUS_NONE) {
            if (!ServiceFactory.getInstance().options.appConfig.conversation.hideInviteRoom) {
                return
            }
        }

        mNewFriendDefault = ContactGroupWrapper().apply {
            groupType = "GROUP_NEW_FRIEND_DEF"
            resId = R.drawable.sdk_contacts_ic_newchat
            listener = View.OnClickListener {
                // Opens the invited conversations screen by route, titled "新的会话".
                FragmentContainerActivity.startRoute(context!!, "/finoconversation/invitedConversationsFragment", "新的会话")
            }
            groupDynamic = GroupDynamic().apply {
                name = "新的会话"
            }
        }
    }

    /**
     * 刷新 “新的会话”
     */
    private fun refreshNewFriend() {
        // Same invite load as loadNewConversation, triggered by the debounced refresh subject.
        Observable.fromCallable { RoomSummaryUtils.loadRoomSummaries(mSession) }
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .map {
                    it.inviteSummaries ?: emptyList<RoomSummary>()
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ summaries ->
                    mNewFriend = if (summaries != null && summaries.isNotEmpty()) {
                        ContactsNewFriendWrapper(context!!, summaries.size, summaries[0])
                    } else {
                        null
                    }
                }, {
                    Log.e(LOG_TAG, "refreshNewFriend", it)
                }, {
                    // sortData runs in onComplete, which follows the single emission; on error it
                    // is skipped.
                    sortData()
                })
    }


    /**
     * Rebuilds friends, dynamic groups and external contacts from the database only, without a
     * network request; used for presence updates and non-network ContactsUIEvent messages.
     */
    internal fun refreshUIFromDB() {
        uiDbDisposable?.dispose()
        uiDbDisposable = loadContactsFromDB()
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.computation())
                .doOnNext { contactGroup ->
                    contactsSort(contactGroup)?.let { friendArrayList ->
                        if (friendArrayList.isNotEmpty()) {
                            // Bots are not filtered here because loadContactsFromDB already
                            // excludes them at the query.
                            mContactsFriend = ContactGroupWrapper().apply {
                                groupType = "GroupContact"
                                contacts = ArrayList(friendArrayList)
                            }
                        }

                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { contactGroup ->
                    //动态
                    val contactGroups = contactGroup.CustomContacts
                    // As in getContactsGroups, dynamic groups are replaced only when the result
                    // contains a list.
                    if (contactGroups != null) {
                        mContactsDynamic.clear()

                        mContactsDynamic.addAll(contactGroups.map { dynamic ->
                            ContactGroupWrapper().apply {
                                groupDynamic = dynamic
                            }
                        })
                    }

                    //外部联系人
                    if (mode == ContactsAdapter.NONE || mExtraStatus == SelectorActivity.EXTRA_STATUS_SHARE_CHANNEL_ADDING) {
                        // Unlike getContactsGroups, this condition leaves out the room-for-result
                        // status.
                        val list = contactGroup.ExternalContacts
                        if (null != list && list.isNotEmpty()) {
                            // This wrapper has no listener; its clicks are handled by the
                            // GroupExtContact branch in initView, which does not use one.
                            mExternalFriend = ContactGroupWrapper().apply {
                                groupType = "GroupExtContact"
                            }
                        }
                    }
                }
                .subscribe({
                    sortData()
                }, {
                    Log.e(LOG_TAG, "refreshUIFromDB() ", it)
                })

    }

    /**
     * Rebuilds mContactsGroupData from the current group fields, refreshes the adapter and expands
     * the default groups; it is called after every load.
     */
    private fun sortData() {
        // The list is rebuilt from scratch each time, so group fields set to null simply drop out.
        mContactsGroupData.clear()
        // Default order: create-by-tags, new conversation, tags, dynamic groups, external
        // contacts, friends, plugin items.
        if (mGroupOrder.isEmpty()) {
            if (mExtraStatus == SelectorActivity.EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR) {
                mCreateGroupByTags?.let {
                    mContactsGroupData.add(it)
                }
            }
            if (mExtraStatus == SelectorActivity.EXTRA_STATUS_NONE) {
                // When this config flag is true, the real invite entry is preferred and the
                // placeholder is used only if there are no invites.
                val hideInviteRoom = ServiceFactory.getInstance().options.appConfig.contact.newChat
                if (hideInviteRoom) {
                    if (mNewFriend != null) {
                        mContactsGroupData.add(mNewFriend!!)
                    } else {
                        mNewFriendDefault?.let {
                            mContactsGroupData.add(it)
                        }
                    }
                }
            }

            val tmpContactsDynamic = ArrayList<ContactGroupWrapper>()
            var myBots: ContactGroupWrapper? = null
            // The dynamic group of type MY_BOTS is taken out of the dynamic list so it can be
            // shown inside the tags entry instead.
            mContactsDynamic.forEach {
                if (it.groupDynamic.type == MY_BOTS) {
                    myBots = it
                } else {
                    tmpContactsDynamic.add(it)
                }
            }

            if (mode == ContactsAdapter.NONE) {
                //固定分组
                if (mContactsFix != null) {
                    // The bots group is renamed and added to the tags entry's object list at most
                    // once, checked by type. Without a tags entry, as in selection mode, it is not
                    // shown at all.
                    if (myBots != null) {
                        myBots!!.groupDynamic.name = "我的机器人"
                        val items = mContactsFix!!.`object` as ArrayList<ContactGroupWrapper>
                        var isContain = false
                        for (item in items) {
                            if (item.groupDynamic.type == MY_BOTS) {
                                isContain = true
                                break
                            }
                        }
                        if (!isContain) items.add(myBots!!)

                    }
                    mContactsGroupData.add(mContactsFix!!)
                }
            }

            //动态分组
            mContactsGroupData.addAll(tmpContactsDynamic)

            if (null != mExternalFriend) {
                mContactsGroupData.add(mExternalFriend!!)
            }

            if (mContactsFriend != null) {
                mContactsGroupData.add(mContactsFriend!!)
            }
            if (mode == ContactsAdapter.NONE) {
                if (mContactsInject != null) {
                    mContactsGroupData.addAll(mContactsInject!!)
                }
            }

        } else {
            if (mExtraStatus == SelectorActivity.EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR) {
                mCreateGroupByTags?.let {
                    mContactsGroupData.add(it)
                }
            }
            if (mExtraStatus == SelectorActivity.EXTRA_STATUS_NONE) {
                val hideInviteRoom = ServiceFactory.getInstance().options.appConfig.contact.newChat
                if (hideInviteRoom) {
                    if (mNewFriend != null) {
                        mContactsGroupData.add(mNewFriend!!)
                    } else {
                        mNewFriendDefault?.let {
                            mContactsGroupData.add(it)
                        }
                    }
                }
            }

            // Configured order: only the four keys below are handled, and unknown keys are
            // ignored. External contacts and the bots move above are not part of this branch.
            mGroupOrder.forEach {
                when (it) {

                    "GroupDynamic" -> {
                        mContactsGroupData.addAll(mContactsDynamic)
                    }
                    "GroupFix" -> {
                        if (mode == ContactsAdapter.NONE && mContactsFix != null) {
                            mContactsGroupData.add(mContactsFix!!)
                        }
                    }

                    "GroupContact" -> {
                        if (mContactsFriend != null) {
                            mContactsGroupData.add(mContactsFriend!!)
                        }
                    }

                    "GroupInject" -> {
                        if (mode == ContactsAdapter.NONE && mContactsInject != null) {
                            mContactsGroupData.addAll(mContactsInject!!)
                        }
                    }
                }
            }
        }

        // The adapter must be refreshed before expanding, because expandGroup uses positions in
        // the new list.
        mAdapter.refresh(mContactsGroupData)
        //默认展开好友分组
        when (mode) {
            // In multi-select and browse modes the first friend group is expanded by default.
            ContactsAdapter.MULTI, ContactsAdapter.NONE -> {
                // Counts the position while scanning, so expandGroup gets the friend group's index
                // in the new list.
                var index = 0;
                for (it in mContactsGroupData) {
                    if (it.groupType == "GroupContact") {
                        mListView.expandGroup(index)
                        break
                    }
                    index++
                }
            }
        }

        //默认展开固定分组
        if (mGroupOrder.isEmpty() || mGroupOrder.contains("GroupFix")) {
            // In browse mode the tags entry is expanded as well; the return ends sortData at the
            // first match.
            if (mode == ContactsAdapter.NONE) {
                var index = 0
                mContactsGroupData.forEach {
                    if (it.groupType == "GroupFix") {
                        mListView.expandGroup(index)
                        return
                    }
                    index++
                }
            }
        }
    }

    /**
     * Entry point for loading data; it runs after onCreateView, so mAdapter and mListView already
     * exist.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The synchronous builders fill their wrappers before any async result arrives on the main
        // thread, so the first sortData already sees them even though getContactsGroups is started
        // first.
        newFriend()
        getContactsGroups()
        createGroupByTags()
        loadContactsFix()
        loadContactsInject()
        loadNewConversation()
        // From here on, session events can trigger refreshes; the listener is removed in
        // onDestroyView.
        mSession.dataHandler?.addListener(mEventsListener)

        // Other parts of the app request a reload through RxBus; fromNetwork selects a full server
        // reload, otherwise only the database is re-read.
        RxBus.asObservable()
                .filter { it is ContactsUIEvent }
                .cast(ContactsUIEvent::class.java)
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.fromNetwork) {
                        getContactsGroups()
                    } else {
                        refreshUIFromDB()
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so the selector stays open.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // After tag-based group creation, either the existing direct room is reused and opened
            // once ready, or the host is simply finished.
            REQUEST_CODE_TAGS_CREATE_GROUP -> {
                val reuseDirectRoom = data?.getBooleanExtra("reuseDirectRoom", false) ?: false
                if (reuseDirectRoom) {
                    val roomId = data!!.getStringExtra("roomId")
                    val room = mSession.dataHandler.store!!.getRoom(roomId)
                    // Navigation waits until the room is ready; it opens the room screen with
                    // CLEAR_TOP and then finishes the host activity.
                    room?.waitReady {
                        ARouter.getInstance().build("/finoroom/roomActivity")
                                .withString("roomId", roomId)
                                .withString("callId", null as String?)
                                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .navigation(activity)
                        activity?.finish()
                    }
                } else {
                    activity?.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu only exists when the license has the isSwan feature.
        setHasOptionsMenu(FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the search menu, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.swan_conv_menu, menu)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment requires a host activity to build its adapter and throws without one.
        val activity = activity ?: throw NullPointerException("The host activity is null...")
        // Without a ContactsCallback host, mode keeps its current value and mCallback stays null.
        if (activity is ContactsCallback) {
            val callback = activity as ContactsCallback
            mode = callback.selectStatus()
            mCallback = callback
        }
        return initView(activity, inflater, container, mode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the addListener in onActivityCreated, so the removed view does not receive
        // session callbacks.
        mSession.dataHandler?.removeListener(mEventsListener)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Starts the chat UI search from the host activity; the item is still passed on to
            // super.
            R.id.conversation_search -> {
                FinoChatClient.getInstance().chatUIManager().startSearch(activity ?: throw NullPointerException())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        // Redraws the current rows without reloading any data.
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        // Redraws when returning to the screen so that rows pick up changed display data without a
        // reload.
        super.onResume()
        //更新界面
        mAdapter.notifyDataSetChanged()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Relayouts the view when it becomes visible to the user.
        if (isVisibleToUser) {
            view?.requestLayout()
        }
    }

    companion object {
        private const val LOG_TAG = "ContactsFragment"
        /**
         * Request code for the tag chooser started in createGroupByTags and matched in
         * onActivityResult.
         */
        private const val REQUEST_CODE_TAGS_CREATE_GROUP = 1929
        /**
         * Type of the dynamic group that sortData moves under the tags entry.
         */
        const val MY_BOTS = "mybots"
        /**
         * Values of GroupDynamic.onclick dispatched by the group click handler in initView; fold
         * loads and expands in place.
         */
        const val ACTION_FOLD = "fold"
        /**
         * Opens the group's url in a web view; it is handled in browse mode only.
         */
        const val ACTION_HREF = "href"
        /**
         * Opens the group as an organization screen, or as a pushed fragment in selection mode.
         */
        const val ACTION_WINDOW = "window"
    }
}
