/*
 * Builds a contacts screen as a single RecyclerView list of function rows followed by organization
 * rows. Contacts are read from the local database on an IO thread, filtered and sorted on a
 * computation thread, and then turned into decorator rows on the main thread. These rows fill
 * mFuncGroup and mOrganizationGroup, and notifyContactsRefresh merges the two groups into the
 * adapter and rebuilds the letter side bar. Reloads can be triggered by the first screen setup, by
 * presence updates for stored friends and by ContactsUIEvent messages on RxBus. A session listener
 * and the RxBus subscription are attached in onViewCreated and tied to the view's lifetime.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.text.CharacterParser
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.adapter.ReContactsAdapter
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.BaseDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.DividerDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.ExternalUserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.FuncDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.OrganizationDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.SearchDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.decorater.UserDecorator
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.contacts.model.FragmentCallback
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesActivity
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.contact.profile.OrganizationNameResp
import com.syvonix.finochat.model.contact.profile.ProfileFederationReq
import com.syvonix.finochat.model.contact.profile.ProfileResp
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.db.GroupBusiness
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.ContactManager
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.federation.FederationManager
import com.syvonix.finochat.repository.matrix.isSameDomain
import com.syvonix.finochat.repository.matrix.waitReady
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SideBar
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.User
import org.gallarel.androidsdk.util.JsonUtils
import retrofit2.Response

@SuppressLint("CheckResult")
class ReContactsFragment : BaseFragment(), FragmentCallback {

    /**
     * Created on first access and requires an attached activity at that moment. The NONE mode
     * gives no thread safety, so it must be touched only from the main thread.
     */
    private val mAdapter: ReContactsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ReContactsAdapter(
            activity!!
        )
    }

    /**
     * Read once, lazily, from the host activity's intent, defaulting to 0 when there is no
     * activity or no extra. It decides whether the tag-based group creation row is offered.
     */
    private val mExtraStatus: Int by lazy {
        activity?.intent?.getIntExtra("EXTRA_STATUS", 0) ?: 0
    }
    /**
     * Selection mode taken from the host activity in initCallback; it stays 0 when the host does
     * not implement ContactsCallback.
     */
    @ContactsAdapter.SELECTABLE
    private var mode = 0

    private val mCharMap = LinkedHashMap<String, Int>()// 侧边栏字母到列表位置的索引表
    private var mCallback: ContactsCallback? = null
    internal val mRefreshSubject = PublishSubject.create<Boolean>()

    init {
        mRefreshSubject
            .debounce(400L, TimeUnit.MILLISECONDS)
            .bindUntilEvent(this, FragmentEvent.DESTROY_VIEW)
            .subscribe { }
    }

    /**
     * Fixed rows at the head of the list, such as search, the tag group action and dividers. They
     * are rebuilt in onActivityCreated after a clear, so rows do not pile up when the view is
     * created again.
     */
    private val mFuncGroup = mutableListOf<BaseDecorator>()
    /**
     * Organization rows shown after the function rows. They hold the user's own organization plus
     * one ExternalUserDecorator for each distinct organization name found among the contacts.
     */
    private val mOrganizationGroup = mutableListOf<BaseDecorator>()
    private val mUsersGroup = mutableListOf<UserDecorator>()

    var isForExternalUser = false

    /**
     * Holds the current database load so that a new initContactsData() call cancels the previous
     * one instead of letting two loads race to fill the list.
     */
    private var mContactsDisposable: Disposable? = null

    /**
     * Set while the request for the user's own organization is in flight, so that repeated list
     * builds do not start a second request.
     */
    private var mOrgRequestPending = false

    /**
     * Added to the current session's data handler in onViewCreated and removed in onDestroyView.
     */
    private val mEventsListener = object : MXEventListener() {

        override fun onInitialSyncComplete(toToken: String?) {
            mRefreshSubject.onNext(true)
        }

        // Pushes into mRefreshSubject only for membership changes (invite, leave or join) whose
        // state key is the current user, and only after the initial sync has completed.
        override fun onLiveEvent(event: Event, roomState: RoomState?) {
            Observable.just(0)
                .bindUntilEvent(this@ReContactsFragment, FragmentEvent.DESTROY_VIEW)
                .filter {
                    val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                    session.dataHandler?.isInitialSyncComplete ?: false
                }
                .filter {
                    // The membership value is read from the event's parsed content. Events without
                    // content, or without membership, fail this filter.
                    val content = JsonUtils.toEventContent(event.contentAsJsonObject)
                    val membership = content?.membership

                    membership == "invite"
                            || membership == "leave"
                            || membership == "join"
                }
                .filter {
                    // For membership state events the state key is the affected user, so this
                    // keeps only changes to the signed-in account.
                    val userId = event.stateKey
                    TextUtils.equals(
                        userId,
                        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                    )
                }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mRefreshSubject.onNext(true)
                }
        }

        // Reloads the whole contact list when presence changes for a user stored as a friend;
        // presence updates for anyone else are dropped.
        override fun onPresenceUpdate(event: Event?, user: User?) {
            super.onPresenceUpdate(event, user)
            val contact = user ?: return
            // fromCallable may not return null in RxJava 2, so a missing row is mapped to the
            // NULL_FRIEND sentinel and filtered out on the next step.
            Observable.fromCallable { DbService.daoSession.friendDao.queryBuilder().run {
                    where(FriendDao.Properties.ToFcid.eq(contact.user_id)); unique()
                } ?: Friend.NULL_FRIEND
            }
                .filter { it != Friend.NULL_FRIEND }
                .bindToLifecycle(this@ReContactsFragment)
                .asyncIO()
                .subscribe({ initContactsData() }) {
                    Log.e("ContactsFragment", "onPresenceUpdate", it)
                }
        }
    }

    /**
     * Adds the divider and the tag-based group creation row only when the screen was opened in
     * selector room-create status. The row's click opens TagsTypesActivity for a result, which is
     * handled under REQUEST_CODE_TAGS_CREATE_GROUP in onActivityResult.
     */
    private fun createGroupByTag() {
        if (mExtraStatus != SelectorActivity.EXTRA_STATUS_ROOM_CREATE_BY_SELECTOR) {
            return
        }
        mFuncGroup.add(DividerDecorator)
        mFuncGroup.add(
            FuncDecorator(
                "标签建群",
                R.drawable.sdk_contacts_ic_label,
                {
                    TagsTypesActivity.startForResult(this, 1, REQUEST_CODE_TAGS_CREATE_GROUP)
                },
                false
            )
        )
    }

    /**
     * Rebuilds the letter index for the given rows, whose positions must match the adapter order,
     * because mCharMap values are used directly as scroll positions. For example, with two
     * function rows at 0 and 1 and organizations spelled BEI, BAO and CHENG at 2, 3 and 4, the map
     * becomes ↑→0, B→2, C→4.
     */
    private fun fillSideBar(dataList: MutableList<BaseDecorator>) {
        requireView().findViewById<SideBar>(R.id.sidebar)?.clear()
        mCharMap.clear()

        //置顶字符索引
        requireView().findViewById<SideBar>(R.id.sidebar).run {
            add("↑")
        }
        // The top marker always scrolls to the first row.
        mCharMap["↑"] = 0
        // Only organization and external-organization rows produce letters. Function rows are
        // skipped but still count toward the index.
        dataList.forEachIndexed { index, any: BaseDecorator? ->

            when (any) {
                is OrganizationDecorator -> {
                    // The index letter is the first character of the upper-cased spelling produced
                    // by CharacterParser for the organization name.
                    var pinyin = CharacterParser.getInstance()
                        .getSpelling(any!!.organization.name).toUpperCase()
                    val str = pinyin.substring(0, 1)
                    if (!str.isBlank()) {
                        // Only the first item with each initial records its index,
                        // and the LinkedHashMap keeps the letter's first insertion order.
                        if (!mCharMap.containsKey(str)) mCharMap[str]=index
                        requireView().findViewById<SideBar>(R.id.sidebar).add(str)
                    }
                }
                is ExternalUserDecorator -> {
                    var pinyin = CharacterParser.getInstance().getSpelling(any!!.name).toUpperCase()
                    val str = pinyin.substring(0, 1)
                    if (!str.isBlank()) {
                        if (!mCharMap.containsKey(str)) mCharMap[str]=index
                        requireView().findViewById<SideBar>(R.id.sidebar).add(str)
                    }
                }

            }

        }

        // Hides the side bar when there are no index entries; otherwise it is shown and redrawn
        // with the letters added above.
        if (mCharMap.isEmpty()) {
            requireView().findViewById<SideBar>(R.id.sidebar).visibility = View.GONE
        } else {
            requireView().findViewById<SideBar>(R.id.sidebar).visibility = View.VISIBLE
            requireView().findViewById<SideBar>(R.id.sidebar).invalidate()
        }
    }

    /**
     * Throws if the fragment is not attached. When the host implements ContactsCallback, its
     * selection mode and callback are taken; otherwise mode keeps its default.
     */
    private fun initCallback() {
        val activity = activity ?: throw NullPointerException("The host activity is null...")
        if (activity is ContactsCallback) {
            mode = activity.selectStatus()
            mCallback = activity
        }
    }

    /**
     * Turns a loaded GroupBusiness into organization rows and then publishes them through
     * notifyContactsRefresh. Some rows are added later by network callbacks, and each of those
     * callbacks publishes again on its own.
     */
    internal fun initContactsData(byGroup: GroupBusiness) {

        val myOrganization = AppUtils.getMyOrganization(context)
        // When the user's own organization is unknown, list building is postponed until the
        // profile request finishes. doFinally clears the pending flag only after the callback has
        // run, so the re-entrant call below skips this branch and builds the list.
        if (myOrganization.isBlank() && !mOrgRequestPending) {
            mOrgRequestPending = true
            RetrofitUtil.apiService().getOrgProfile(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).bindUntilEvent(this, FragmentEvent.DESTROY_VIEW)
                .doFinally { mOrgRequestPending = false }.subscribe({ t: ProfileResp? ->
                context!!.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).edit().putString(
                    AppUtils.getApiURL(context)+ ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId+"_myOrganization", t?.organizationName
                ).commit()
                // Rebuilds the list now that the organization name has been stored, then publishes
                // it.
                initContactsData(byGroup)
                notifyContactsRefresh()
            }, {e->
                Log.d("", "" + e.localizedMessage)
                // On failure the list is still built, without the user's own organization.
                initContactsData(byGroup)
            })
            return
        }

        // Bot groups (type "mybots") never become organization rows.
        val thirdPartyOption = byGroup.CustomContacts.filter { it.type!="mybots" }.map {
            OrganizationDecorator(it)
        }

        // Rows from earlier builds are dropped here, so each build starts from the organization
        // list alone.
        mOrganizationGroup.clear()

        thirdPartyOption.forEach {
            // Only the custom contact whose name equals the user's own organization is kept.
            if (it.organization.name==myOrganization) {
                mOrganizationGroup.add(it)
            }
        }

        // The first organization row is drawn without a divider.
        if (!mOrganizationGroup.isEmpty()) {
            (mOrganizationGroup[0] as OrganizationDecorator).divider = false
        }

        // Each same-domain contact adds its organization name once, with "@" removed. The name
        // check goes through isOrgnameAlreadyContains, so duplicates are skipped.
        byGroup.RCSContacts.forEach {
            val myOrganization = AppUtils.getOrganizationName(it.toFcid).replace("@","")

            // Names containing 外部 are not used directly. Instead the contact's organization
            // profile is fetched, and its name is added, published and saved to FederationManager
            // when it is new.
            if (myOrganization.contains("外部")) {
                RetrofitUtil.apiService().getOrgProfile(it.toFcid).subscribeOn(
                    Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread()).subscribe({ t: ProfileResp? ->
                        if(t?.organizationName!=null && !isOrgnameAlreadyContains(t.organizationName)){
                            mOrganizationGroup?.add(ExternalUserDecorator(false,t.organizationName))
                            notifyContactsRefresh()
                            FederationManager.saveOrgName(it.toFcid, t.organizationName.toString(), "")
                        }
                }, {e->
                    Log.d("", "" + e.localizedMessage)
                })
            }else{
                // A known name is added synchronously and shows up in the notifyContactsRefresh at
                // the end of this method.
                if(!isOrgnameAlreadyContains(myOrganization)){
                    mOrganizationGroup?.add(ExternalUserDecorator(false,myOrganization))
                }

            }
        }

        // External contacts follow the same rule as the contacts above, but their name is resolved
        // through getOrganizationName with a request object carrying the staff URL for that
        // contact id.
        byGroup.ExternalContacts?.forEach {
            val myOrganization = AppUtils.getOrganizationName(it.fcid).replace("@","")

            if (myOrganization.contains("外部")) {
                val data = ProfileFederationReq(it.fcid)
                data.url = "http://contact.service.example:3000/api/v1/chat/contact/manager/staff/${it.fcid}"
                RetrofitUtil.apiService().getOrganizationName(data).subscribeOn(
                    Schedulers.io()
                ).observeOn(AndroidSchedulers.mainThread()).subscribe({t: Response<OrganizationNameResp> ->
                    Log.d("devlog000", "111111111111")

                    // Rows are added only when the response body has a name that is not already
                    // listed. Otherwise nothing changes and no refresh happens.
                    if(t.body()?.organizationName!=null && !isOrgnameAlreadyContains(t.body()?.organizationName.toString())){
                        mOrganizationGroup?.add(ExternalUserDecorator(false,t.body()?.organizationName.toString()))
                        notifyContactsRefresh()
                        FederationManager.saveOrgName(it.fcid, t.body()?.organizationName.toString(), "")
                    }
                }, {e->
                    Log.d("devlog000", "" + e.localizedMessage)
                })
            }else{

                if(!isOrgnameAlreadyContains(myOrganization)){
                    mOrganizationGroup?.add(ExternalUserDecorator(false,myOrganization))
                }

            }
        }

        // Publishes the synchronously built rows. Names resolved over the network arrive later
        // through their own refresh calls.
        notifyContactsRefresh()
    }

    /**
     * Synchronized on the fragment. Matches exact names against both organization rows and
     * external-organization rows, and returns true on the first match.
     */
    @Synchronized
    private fun isOrgnameAlreadyContains(orgname:String): Boolean {
        mOrganizationGroup?.forEach {
            if(it is OrganizationDecorator && it.organization.name == orgname)
                return true
            if(it is ExternalUserDecorator && it.name == orgname)
                return true
        }
        return false
    }

    private val mPinyinList = arrayListOf<String>()
    private fun initContactsUser(byGroup: GroupBusiness) {
        val headers = HashSet<Char>()
        val users = byGroup.RCSContacts.map {
            UserDecorator(it)
        }
        users.forEach { decorator ->
            val char = decorator.user.pinyin.first().toUpperCase()
            if (char in 'A'..'Z') {
                if (!headers.contains(char)) {
                    decorator.character = char.toString()
                    headers.add(char)
                }
            } else {
                if (!headers.contains('·')) {
                    decorator.character = '·'.toString()
                    headers.add('·')
                }
            }
        }
        mUsersGroup.clear()
        mUsersGroup.addAll(users)
    }

    private fun initFunctionsData() {
        if (mode == ContactsAdapter.NONE) {
            mFuncGroup.add(SearchDecorator())
        } else {
            createGroupByTag()
        }
        mFuncGroup.add(DividerDecorator)
    }

    private fun loadContactsFromAggregation(): Observable<GroupBusiness> {
        return ContactManager.fetchContact()
    }

    /**
     * The query runs when subscribed, on an IO thread. Friends are limited to non-bot users on the
     * same domain as the signed-in user, while group and external-user rows are read unfiltered.
     */
    internal fun loadContactsFromDB(): Observable<GroupBusiness> {
        return Observable.fromCallable {
            val business = GroupBusiness()
            business.CustomContacts = DbService.daoSession.groupDynamicDao.queryBuilder().list()
            business.RCSContacts = DbService.daoSession.friendDao.queryBuilder().list().filter {
                !it.isBot && Friend.sameDomain(
                    it.toFcid,
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                )
            }
            business.ExternalContacts = DbService.daoSession.externalUserDao.queryBuilder().list()
            business
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Sorts organization rows, merges them after the function rows, and replaces the adapter
     * contents. The side bar is rebuilt from the same merged list, so letter positions match
     * adapter positions.
     */
    internal fun notifyContactsRefresh() {
        if(mOrganizationGroup.size>1){
            // External rows sort by the spelling of their name; all other rows share the key
            // "AAAA". For example, keys ZHONG, AAAA and BEI sort to AAAA, BEI, ZHONG, which puts
            // the user's own organization first here. Because sortBy is stable, rows with equal
            // keys keep their order.
            mOrganizationGroup.sortBy { item->
                var spell = if(item is ExternalUserDecorator){
                    CharacterParser.getInstance().getSpelling(item.name.trim()).toUpperCase()
                }else{
                    "AAAA"
                }
                spell
            }
        }

        val showData = mutableListOf<BaseDecorator>()
        showData.addAll(mFuncGroup)
        showData.addAll(mOrganizationGroup)
        fillSideBar(showData)
        mAdapter.clear()
        mAdapter.addAll(showData)
    }

    /**
     * Function rows are rebuilt from scratch before the first contact load starts.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mFuncGroup.clear()
        initFunctionsData()
        initContactsData()
    }

    /**
     * Only successful results are handled, and only for the tag group request.
     */
    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_TAGS_CREATE_GROUP -> {
                // When the tag flow reused an existing direct room, the app waits until that room
                // is ready, opens it with CLEAR_TOP and closes this screen. If the store has no
                // such room, nothing happens and the screen stays open.
                if (data != null && data.getBooleanExtra("reuseDirectRoom", false)) {
                    val roomId = data.getStringExtra("roomId")
                    ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                        .dataHandler.store!!.getRoom(roomId)
                        ?.waitReady {
                            ARouter.getInstance().build("/finoroom/roomActivity")
                                .withString("roomId", roomId)
                                .withString("callId", null)
                                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .navigation(activity)
                            activity?.finish()
                        }
                } else {
                    // Any other successful result simply closes the host activity.
                    activity?.finish()
                }
            }
        }
    }

    /**
     * The options menu is enabled only when the license feature check reports isSwan, so
     * onCreateOptionsMenu and the search item are used only in that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(
            FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isSwan()
        )
        initCallback()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.swan_conv_menu, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.finocontacts_fragment, container, false)!!
    }



    /**
     * Detaches the session listener that was added in onViewCreated, so that no callbacks reach a
     * destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.removeListener(
            mEventsListener
        )
    }

    /**
     * The search menu item opens the chat UI search from the host activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.conversation_search) {
            FinoChatClient.getInstance().chatUIManager()
                .startSearch(activity!!)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Redraws the current rows without reloading any data.
     */
    override fun onRefresh() {
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Connects the adapter, attaches the session listener, wires the side bar and subscribes to
     * contact UI events. Every subscription here ends at DESTROY_VIEW.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        ServiceFactory.getInstance().sessionManager.getCurrentSession()?.dataHandler?.addListener(
            mEventsListener
        )
        (recyclerView as? RecyclerView)?.setWillNotDraw(false)
        // The dialog TextView is handed to the side bar to show the letter being touched.
        requireView().findViewById<SideBar>(R.id.sidebar).setTextView(requireView().findViewById<TextView>(R.id.dialog))
        requireView().findViewById<SideBar>(R.id.sidebar).setSorted(true)

        requireView().findViewById<SideBar>(R.id.sidebar).setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {

            override fun onTouchingLetterChanged(s: String) {
                // Letters without an entry in mCharMap are ignored. Known letters scroll their
                // first row to the top with offset 0.
                val position = mCharMap[s]
                if (position != null) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(position, 0)
                }
            }
        })

        // Each ContactsUIEvent reloads contacts from the database using the same filter, spelling
        // and sort steps as initContactsData(). This load is not held in mContactsDisposable, so
        // overlapping events can run several loads at once.
        RxBus.asObservable()
            .filter { it is ContactsUIEvent }
            .cast(ContactsUIEvent::class.java)
            .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {

                val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
                val firstKey = session.myUserId

                val comparable = object : Comparator<Friend> {
                    override fun compare(thisRef: Friend, other: Friend): Int {
                        return thisRef.pinyin.compareTo(other.pinyin)
                    }
                }
                loadContactsFromDB()
                    .subscribeOn(Schedulers.io())
                    .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                    .observeOn(Schedulers.computation())
                    .doOnNext { byGroup ->

                        val friends = mutableListOf<Friend>()
                        byGroup.RCSContacts.forEach {
                            if (!it.isBot && isSameDomain(
                                    it.toFcid,
                                    firstKey
                                )
                            ) {
                                friends.add(it)
                            }
                        }

                        friends.forEach { friend ->
                            val pinyin = CharacterParser.getInstance()
                                .getSpelling(RemarkManager.globalDisplayName(friend.toFcid).trim()).toUpperCase(
                                    Locale.ROOT
                                )
                            friend.pinyin = pinyin
                        }
                        // The friend list is replaced by the filtered list, sorted by upper-cased
                        // spelling; for example, BAI sorts before CHEN.
                        byGroup.RCSContacts = friends.sortedWith(comparable)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { initContactsData(it) },
                        {
                            Log.e(LOG_TAG, "getContactsGroups", it)
                        },
                        { notifyContactsRefresh() }
                    )
            }
    }

    /**
     * Asks for a new layout each time the fragment becomes visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            view?.requestLayout()
        }
    }

    /**
     * Loads contacts from the database and prepares them off the main thread. The result is passed
     * to initContactsData(byGroup) and then published once more on completion.
     */
    internal fun initContactsData() {
        val session = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
        val firstKey = session.myUserId

        val comparable = object : Comparator<Friend> {
            override fun compare(thisRef: Friend, other: Friend): Int {
                return thisRef.pinyin.compareTo(other.pinyin)
            }
        }
        // Any earlier load is cancelled first, so only the newest result reaches the list.
        mContactsDisposable?.dispose()
        loadContactsFromAggregation()
        mContactsDisposable = loadContactsFromDB()
            .subscribeOn(Schedulers.io())
            .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
            .observeOn(Schedulers.computation())
            .doOnNext { byGroup ->

                val friends = mutableListOf<Friend>()
                // The database query already filters for non-bot, same-domain friends; this step
                // filters them again with isSameDomain before their spellings are computed.
                byGroup.RCSContacts.forEach {
                    if (!it.isBot && isSameDomain(
                            it.toFcid,
                            firstKey
                        )
                    ) {
                        friends.add(it)
                    }
                }

                // Each friend's pinyin is overwritten with the spelling of its current display
                // name, so the sort follows the displayed names.
                friends.forEach { friend ->
                    val pinyin = CharacterParser.getInstance()
                        .getSpelling(RemarkManager.globalDisplayName(friend.toFcid).trim()).toUpperCase(
                            Locale.ROOT
                        )
                    friend.pinyin = pinyin
                }
                // Sorted by spelling before the rows are built.
                byGroup.RCSContacts = friends.sortedWith(comparable)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { initContactsData(it) },
                {
                    Log.e(LOG_TAG, "getContactsGroups", it)
                },
                { notifyContactsRefresh() })
    }

    companion object {
        private const val LOG_TAG = "ReContactsFragment"
        /**
         * Request code used for the tag-based group creation flow, which is launched in
         * createGroupByTag and handled in onActivityResult.
         */
        private const val REQUEST_CODE_TAGS_CREATE_GROUP = 1929
    }

}
