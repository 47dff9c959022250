/*
 * Shows another user's profile page and decides, from cached and stored friendship data, whether
 * the viewer can message that user or must add them first. onCreate builds the views and then
 * calls getMyProfile, which learns whether the viewer is senior before getUserProfile loads the
 * target's profile; the response becomes action buttons through addActionMenu and list rows
 * through mapToFormat. runByState chooses among four friendship paths: consultation room, other
 * domain, auto-invite or friend lookup. Each path that finds a room id ends in setFriendFunction,
 * which stores mRoomId and enables the send-message button and the remark rows. A live-event
 * listener is added in onCreate and removed in onDestroy; it re-checks friendship after a
 * direct-room join. Network and database work runs on the io scheduler, results arrive on the main
 * thread, and most chains are bound to the activity lifecycle.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.profile.views

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition
import com.syvonix.finochat.components.text.isBlank
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.profile.adapter.ProfileAdapter
import com.syvonix.finochat.finocontacts.contact.relationship.profile.model.ProfileItem
import com.syvonix.finochat.finocontacts.contact.relationship.tags.views.FriendRemarkActivity
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.contact.profile.ProfileFederationReq
import com.syvonix.finochat.model.contact.profile.ProfileMenu
import com.syvonix.finochat.model.contact.profile.ProfileResp
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.common.FragmentContainerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.externalMark
import com.syvonix.finochat.utils.startApplet
import com.syvonix.utility.utils.attrColor
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.finocontacts_activity_org_personal_detail_new.*
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.listeners.MXEventListener
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.JsonUtils
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Suppresses the lint warning about ignoring the Disposable that subscribe returns; most chains
 * below end through rxlifecycle binding instead.
 */
@SuppressLint("CheckResult")
class FriendInfoActivity : BaseInfoActivity(), View.OnClickListener {

    companion object {
        private const val TAG = "FriendInfoActivity"
    }

    /**
     * Kept in a field so onDestroy can remove the exact instance that was registered.
     */
    private var mEventsListener: MXEventListener? = null
    /**
     * Whether the viewing user is senior. getMyProfile sets it before it calls getUserProfile, so
     * mapToFormat's phone masking reads the value from this response.
     */
    private var mIsSenior = false

    /**
     * A non-empty value means the page was opened from a consultation room. runByState then does
     * nothing, and send-message opens this room instead of mRoomId.
     */
    private val mConsultRoomId by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra("roomId")
    }

    /**
     * Created once on first use and shared by every profile response, which appends rows through
     * insertData.
     */
    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) { ProfileAdapter(this) }

    /**
     * Colour for enabled actions, resolved from the theme attribute on first use.
     */
    internal val themeColor by lazy(LazyThreadSafetyMode.NONE) {
        attrColor(this, R.attr.TP_color_normal)
    }

    /**
     * Builds one equal-width TextView per server menu entry and appends it to the action row in
     * list order. A null list adds nothing. An entry with type "href" opens its url in a web view.
     * An entry with type "button" routes by url, and other types or urls ignore the tap.
     */
    private fun addActionMenu(menus: List<ProfileMenu>?) {
        menus?.forEach {
            val action = TextView(this)
            action.background =
                androidx.core.content.ContextCompat.getDrawable(this, R.drawable.selector_click_friend_info)
            // With minEms 4 and a weight of 1, each button gets an equal share of the row and is
            // never narrower than four ems.
            action.gravity = Gravity.CENTER_HORIZONTAL
            action.minEms = 4
            action.setTextColor(themeColor)
            action.textSize = 13f
            action.setPadding(0, action.context.dip(6), 0, action.context.dip(6))
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.weight = 1f
            layoutParams.setMargins(0, action.context.dip(20), 0, action.context.dip(20))
            action.layoutParams = layoutParams
            // The icon loads asynchronously, so the label set below can appear before its icon.
            Glide.with(this)
                .load(it.icon)
                .into(object : ViewTarget<TextView, Drawable>(action) {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        val iconSize = dip(30)
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // fixed to a 30dp square; at a density of 2 that is 60 by 60 pixels.
                        // Passing the drawable as the second argument puts it above the text.
                        resource.bounds = Rect(0, 0, iconSize, iconSize)
                        action.setCompoundDrawables (null, resource, null, null)
                    }
                })
            action.text = it.name
            // Inside this listener, it still refers to the menu entry from forEach, because the
            // view parameter is ignored.
            action.setOnClickListener { _ ->
                when {
                    it.type == "href" -> {
                        WebViewActivity.start(this, it.url)
                    }
                    it.type == "button" -> {
                        when (it.url) {
                            "/adviser" -> {
                                val builder = ARouter.getInstance()
                                    .build("/finocontacts/adviserSpaceActivity")
                                // The adviser screen receives the viewed user's id and the menu's
                                // own baseUrl.
                                builder.withString("userId", mUserId)
                                builder.withString("baseUrl", it.baseUrl)
                                builder.navigation(this)
                            }
                            "/netdisk" -> {
                                val bundle = Bundle()
                                // Opens the public file space of the viewed user, titled with the
                                // collections string.
                                bundle.putString("type", SpaceType.Public.name)
                                bundle.putString("userId", mUserId)
                                FragmentContainerActivity.startRoute(
                                    this,
                                    "/finonetdisk/fileSpaceFragment",
                                    getString(R.string.my_collections),
                                    bundle
                                )
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    }
                }
            }
            findViewById<LinearLayout>(R.id.action_menu_container).addView(action)
        }
    }

    /**
     * Only for other users. It shows the remark description row when a description exists,
     * otherwise the display-name row, and then loads the friend's tags asynchronously. Every row
     * opens FriendRemarkActivity with the name currently shown.
     */
    private fun applyRemarkDescription() {
        if (mSession.myUserId == mUserId) {
            findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.displayName_container).setOnClickListener {
                FriendRemarkActivity.start(this, mUserId, friend_name.text.toString())
            }

            val remarkDescription = RemarkManager.getRemark(mUserId)?.desc
            if (!remarkDescription.isNullOrBlank()) {
                findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.remarkShowContainer).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.remarkShowContainer).setOnClickListener {
                    FriendRemarkActivity.start(this, mUserId, friend_name.text.toString())
                }
                findViewById<TextView>(R.id.remarkDescription).text = remarkDescription
            } else {
                findViewById<RelativeLayout>(R.id.remarkShowContainer).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.VISIBLE
            }

            contactsApi.getTagsFromFriend(mUserId)
                .map {
                    // Tags are joined with a full-width comma, so ["A","B"] becomes "A，B". An
                    // empty list gives an empty string, which the blank check below sends to the
                    // hide branch.
                    return@map it.joinToString("，")
                }.bindToLifecycle(this).asyncIO().subscribe({
                    val empty = isBlank(it)
                    if (empty) {
                        findViewById<RelativeLayout>(R.id.tagsShowContainer).visibility = View.GONE
                        // Without tags, the display-name row comes back only when no remark
                        // description is shown.
                        if (findViewById<RelativeLayout>(R.id.remarkShowContainer).visibility != View.VISIBLE) {
                            findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.VISIBLE
                        }
                    } else {
                        // The divider is shown only when the remark and tag rows are both visible.
                        findViewById<View>(R.id.remarkLine).visibility =
                            if (findViewById<RelativeLayout>(R.id.remarkShowContainer).visibility == View.VISIBLE) View.VISIBLE else View.GONE
                        findViewById<RelativeLayout>(R.id.displayName_container).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.tagsShowContainer).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.tagsShowContainer).setOnClickListener {
                            FriendRemarkActivity.start(this, mUserId, friend_name.text.toString())
                        }
                        findViewById<TextView>(R.id.tagsString).text = it
                    }
                }, {
                    // A failed tag request leaves the rows as they were set above.
                    Log.e("FriendInfoActivity", "getTagsFromFriend", it)
                })
        }
    }

    /**
     * Replaces the header name only with a non-empty remark. mapToFormat also writes friend_name,
     * so the name shown depends on which of the two runs last.
     */
    private fun applyRemarkName() {
        val remarkName = getRemarkName()
        if (!TextUtils.isEmpty(remarkName)){
            friend_name.text = remarkName
        }
    }

    /**
     * Used when auto-add is on for users in the same domain. An empty id shows a short toast and
     * stops, and the viewer's own id stops silently. A cached room id counts as friendship at
     * once. Otherwise the friend table is read off the main thread.
     */
    private fun autoInvite() {
        add_as_friend.visibility = View.GONE
        if (mUserId.isEmpty()) {
            val toast = Toast.makeText(this, "此用户ID为空", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        if (mUserId == mSession.myUserId) {
            return
        }
        val friendRoomId = ContactsCache.get(mUserId)
        if (!friendRoomId.isNullOrBlank()) {
            setFriendFunction(friendRoomId)
        } else {
            Observable
                .fromCallable { DbService.daoSession.friendDao.load(mUserId) ?: Friend.NULL_FRIEND }
                .compose(bindToLifecycle<Friend>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ friend ->
                    if (friend != Friend.NULL_FRIEND) {
                        setFriendFunction(friend.roomId)
                    } else {
                        // Not a friend yet: send-message is enabled anyway, and its click first
                        // sends an invitation.
                        findViewById<LinearLayout>(R.id.action_menu_container).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.send_message).setTextColor(themeColor)
                        findViewById<ImageView>(R.id.send_msg_icon).setImageResource(
                            R.drawable.layer_list_newchat_enable
                        )
                        findViewById<LinearLayout>(R.id.send_message_container).setOnClickListener {
                            changeLoadingStatus(true)
                            // The callback runs only after the new room can be entered.
                            sendInvitationAndEnter {
                                // After the first invitation, later taps go to onClick instead of
                                // sending another one.
                                findViewById<LinearLayout>(R.id.send_message_container).setOnClickListener(this)
                                val builder = ARouter.getInstance().build("/finoroom/roomActivity")
                                builder.withString("roomId", mRoomId)
                                builder.withString("callId", null)
                                // CLEAR_TOP reuses an existing room screen on the back stack
                                // instead of stacking another one.
                                builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                builder.navigation(this)
                            }
                        }
                    }
                }, {
                    Log.e(TAG, "autoInvite()", it)
                })
        }
    }

    private fun bfcid() {
        Log.i("ttt", "bfcid$mUserId===============${mSession.myUserId}")
        RetrofitUtil.apiService().bfcid(mUserId, "@qq_10000001:chat.example")
            .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mRoomId = it.room_id!!
                Log.i("ttt", "bfcid：${it.room_id}")
            }, {
                Log.i("ttt", "bfcid：$it")
            })

    }

    /**
     * Resolves friendship from the cache first, then from the friend table. Non-friends are
     * filtered out, so the add button stays as initView left it.
     */
    private fun getFriendList() {
        val friendRoomId = ContactsCache.get(mUserId)
        if (!friendRoomId.isNullOrBlank()) {
            setFriendFunction(friendRoomId)
        } else {
            Observable.fromCallable { DbService.daoSession.friendDao.load(mUserId) ?: Friend.NULL_FRIEND }
                .compose(bindToLifecycle<Friend>())
                .filter { it != Friend.NULL_FRIEND }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    setFriendFunction(it.roomId)
                }, {
                    networkException(it)
                })
        }
    }

    /**
     * The viewer's profile must load first so mIsSenior is known. If this request fails, the
     * target's profile is never requested.
     */
    private fun getMyProfile() {
        RetrofitUtil
            .apiService()
            .getOrgProfile(mSession.myUserId)
            .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mIsSenior = it.senior
                getUserProfile(mUserId)
            }, {
                networkException(it)
            })
    }

    private fun getRemarkName() : String? {
        return RemarkManager.getRemarkName(mUserId)
    }

    private fun getUserProfile(userId: String) {
        val myDomain = userId.substringAfter(":")
        val userDomain = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId.substringAfter(":")
        val observable: Observable<ProfileResp>

        if (myDomain == userDomain) {
            observable = RetrofitUtil.apiService().getOrgProfile(userId)
        } else {
            val profileFederationReq = ProfileFederationReq(userId)
            observable = RetrofitUtil.apiService().gerOrgProfileFederation(profileFederationReq)
        }

        observable
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                addActionMenu(it.menus)
                val profileItems = mapToFormat(it)
                // An empty row list leaves the adapter untouched, and the menus were already added
                // above.
                if (profileItems.isNotEmpty()) {
                    mAdapter.insertData(profileItems)
                }
            }, {
                networkException(it)
                Log.e("FriendInfoActivity", "getUserProfile", it)
            })
    }

    /**
     * Watches every live event of the session. A "join" membership in a direct room waits 4
     * seconds, sets the add button to its waiting state and reloads the friend row. If a row now
     * exists, the page switches to friend mode.
     */
    private fun initEventListener() {
        mEventsListener = object : MXEventListener() {
            override fun onLiveEvent(event: Event, roomState: RoomState?) {
                val message = JsonUtils.toEventContent(event.contentAsJsonObject)
                // Events without membership content map to "", so they never match "join".
                val membership = message?.membership ?: ""
                if ("join" == membership && (roomState?.is_direct ?: false)) {
                    // The emitted 0 is ignored; only the 4-second delay matters.
                    Observable.just(0)
                        .delay(4, TimeUnit.SECONDS)
                        .bindUntilEvent(this@FriendInfoActivity, ActivityEvent.DESTROY)
                        .asyncIO()
                        .subscribe({
                            enableAddFriendBtn(false)
                            Observable.fromCallable {
                                DbService.daoSession.friendDao.load(mUserId) ?: Friend.NULL_FRIEND
                            }
                                .filter { it != Friend.NULL_FRIEND }
                                .compose(bindToLifecycle<Friend>())
                                .asyncIO()
                                .subscribe({
                                    setFriendFunction(it.roomId)
                                }, {
                                    networkException(it)
                                })
                        })
                }
            }
        }

        // With no data handler, no listener is registered. The removal in onDestroy is null-safe
        // in the same way.
        mSession.dataHandler?.addListener(mEventsListener)
    }

    /**
     * For other users, the action row stays hidden until friendship or a consultation room is
     * known; setFriendFunction, autoInvite and onCreate show it again.
     */
    private fun initView() {
        setRawName(friend_name)
        if (mUserId == mSession.myUserId) {
            add_as_friend.visibility = View.GONE
        } else {
            add_as_friend.visibility = View.VISIBLE
            add_as_friend.setOnClickListener(this)
            findViewById<LinearLayout>(R.id.action_menu_container).visibility = View.GONE
        }
        initAvatar()
        friend_info_detail_list.layoutManager = LinearLayoutManager(this)
        friend_info_detail_list.adapter = mAdapter
        // The list sits inside a NestedScrollView, so nested scrolling is turned off and the outer
        // view scrolls the whole page.
        friend_info_detail_list.isNestedScrollingEnabled = false
        externalMark(findViewById(R.id.external), mUserId)
    }

    /**
     * Builds rows in a fixed order: name, nickname, phone, hotline, email, departments, staff
     * number, position and extras, skipping empty fields. As a side effect it first runs
     * runByState again, so friendship is resolved once more on each profile response.
     */
    private fun mapToFormat(profile: ProfileResp): List<ProfileItem> {
        val profileItemList = ArrayList<ProfileItem>()
        runByState()
        if (!profile.name.isNullOrEmpty()) {
            profileItemList.add(ProfileItem(getString(R.string.name), profile.name, null))
            findViewById<TextView>(R.id.friend_name).text = RemarkManager.globalDisplayName(mUserId, profile.name)
        }

        // The nickname row appears only when a remark name exists. It uses the stored user's
        // display name, or else the id's localpart: "@alice:x.org" gives "alice", and the greedy
        // group turns "@a:b:c" into "a:b".
        val remarkName = RemarkManager.getRemarkName(mUserId)
        if (!remarkName.isNullOrBlank()) {
            val regex = Regex("@(.*):.*")
            var displayName = regex.find(mUserId)?.groupValues?.get(1)
            val user = mSession.dataHandler?.getUser(mUserId)
            if (user != null) {
                user?.displayname?.let {
                    displayName = it
                }
            }
            profileItemList.add(ProfileItem(getString(R.string.nickname), displayName ?: "", null))
        }

        if (!profile.mobile.isNullOrEmpty()) {
            // Mask a senior member's number from viewers who are not senior themselves
            if (!mIsSenior && profile.senior) {
                // Overwrites the field on the response object itself, so later readers of this
                // profile see the mask too.
                profile.mobile = "*** **** ****"
            }
            profileItemList.add(ProfileItem(getString(R.string.call), profile.mobile, null))
        }

        if (!profile.hotline.isNullOrBlank()) {
            profileItemList.add(ProfileItem(getString(R.string.hotline), profile.hotline, null))
        }

        if (!profile.email.isNullOrEmpty()) {
            profileItemList.add(ProfileItem(getString(R.string.mail), profile.email, null))
        }

        // Department rows appear only when the organisation type is not blank. Each named item
        // keeps its id and the shared type on the row.
        val type = profile.organization?.type ?: ""
        if (!isBlank(type)) {
            profile.organization?.items?.filter {
                return@filter !it.name.isNullOrEmpty()
            }?.forEach {
                val profileItem = ProfileItem(getString(R.string.department), it.name, it.id)
                profileItem.type = type
                profileItemList.add(profileItem)
            }
        }

        if (!profile.employeeId.isNullOrEmpty()) {
            profileItemList.add(ProfileItem(getString(R.string.staff_number), profile.employeeId, null))
        }

        if (!profile.position.isNullOrEmpty()) {
            profileItemList.add(ProfileItem(getString(R.string.position), profile.position, null))
        }

        // Each extra entry becomes a row with the key as its label, in the map's iteration order.
        if (!profile.extras.isNullOrEmpty()) {
            profile.extras.forEach {
                profileItemList.add(ProfileItem(it.key, it.value, null))
            }
        }

        return profileItemList
    }

    private fun runByState() {
        if (!mConsultRoomId.isNullOrEmpty()) {
            // Consultation rooms are set up in onCreate
            return
        } else if (mSession.myUserId.substringAfter(":", "") != mUserId.substringAfter(":", "")) {
            getFriendList()
        } else if (ServiceFactory.getInstance().options.appConfig.contact.autoAddFriend) {
            autoInvite()
        } else {
            getFriendList()
        }
    }

    /**
     * Sends a friend invitation with the viewer's credentials. On success it stores the returned
     * room id in mRoomId and ContactsCache and posts a contacts refresh event. It then polls every
     * 100 ms until the local store can enter the room, and only then stops loading and runs the
     * callback. On failure it shows a toast and stops loading.
     */
    internal fun sendInvitationAndEnter(callback: () -> Unit) {
        var disposable: Disposable? = null
        val accessToken = mSession.credentials.accessToken
        val invitation = SendInvitation(
            mSession.myUserId,
            mUserId,
            accessToken,
            mPeopleName
        )
        val observable = RetrofitUtil
            .apiService()
            .addFriend(invitation)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .throttleFirst(5, TimeUnit.SECONDS)

        observable.asyncIO().subscribe({ roomId ->
            Log.i(TAG, "sendInvitationAndEnter() - RoomId from server: ${roomId.roomId}")
            mRoomId = roomId.roomId
            ContactsCache.put(mUserId, mRoomId)
            RxBus.post(ContactsUIEvent(true))

            // Ticks that fail the canEnter test are dropped. If the room never becomes enterable,
            // polling only ends when the activity is destroyed.
            val ticks = Observable.interval(100, TimeUnit.MILLISECONDS)
                .filter {
                    mSession.dataHandler.store.getRoom(mRoomId).canEnter()
                }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
            disposable = ticks.asyncIO().subscribe({
                // Disposing on the first passing tick stops the interval, so the callback runs
                // once.
                disposable?.dispose()
                changeLoadingStatus(false)
                callback.invoke()
            }, {
                disposable?.dispose()
                Log.e(TAG, "sendInvitationAndEnter", it)
                changeLoadingStatus(false)
            })
        }, {
            Toast.makeText(
                this,
                R.string.invited_friend_failed,
                Toast.LENGTH_LONG
            ).show()
            networkException(it)
            changeLoadingStatus(false)
        })
    }

    /**
     * Marks the user as a friend of room roomId: the add button is hidden, and send-message is
     * enabled and routed to onClick. Remark name and description are applied last so they see the
     * final state.
     */
    internal fun setFriendFunction(roomId: String) {
        mRoomId = roomId
        add_as_friend.visibility = View.GONE
        findViewById<LinearLayout>(R.id.action_menu_container).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.send_message_container).setOnClickListener(this)
        findViewById<ImageView>(R.id.send_msg_icon).setImageResource(R.drawable.layer_list_newchat_enable)
        findViewById<TextView>(R.id.send_message).setTextColor(themeColor)
        applyRemarkName()
        applyRemarkDescription()
    }

    private fun startCall(view: View) {
        val callsManager = ServiceFactory.getInstance().callsManager
        // A null calls manager counts as having no active call.
        if (callsManager != null && callsManager.hasActiveCall()) {
            val toast = Toast.makeText(this, R.string.call_in_progress, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Passing false disables the button and shows the waiting-for-acceptance text, as the
     * live-event listener does after a direct join.
     */
    override fun enableAddFriendBtn(enable: Boolean) {
        if (enable) {
            add_as_friend.isEnabled = true
            add_as_friend.setText(R.string.add_as_friend)
        } else {
            add_as_friend.isEnabled = false
            add_as_friend.setText(R.string.waiting_friend_to_accept)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.add_as_friend -> {
                sendInvitation()
            }
            // When the known room has exactly one active member, the invitation is sent again as a
            // fire-and-forget request that is not bound to the lifecycle. Navigation and finish
            // happen whether or not a room id is known.
            R.id.send_message_container -> {
                if (!isBlank(mRoomId)) {
                    val room = mSession.dataHandler.getRoom(mRoomId)
                    Log.e("FriendInfoActivityNew", "${room.getActiveMembers()?.size}")
                    room.getActiveMembers()?.let { activeMember ->
                        if (activeMember.size == 1) {
                            val invitation = SendInvitation(
                                mSession.myUserId,
                                mUserId,
                                mSession.credentials.accessToken,
                                mPeopleName
                            )
                            RetrofitUtil
                                .apiService()
                                .addFriend(invitation)
                                .subscribeOn(Schedulers.io())
                                .subscribe({
                                    Log.e("FriendInfoActivityNew", "onClick_send_message_container invite sent successful.")
                                }, {
                                    Log.e("FriendInfoActivityNew", "onClick_send_message_container invite sent failed.", it)
                                })
                        }
                    }
                }
                val builder = ARouter.getInstance().build("/finoroom/roomActivity")
                // The consultation room id from the intent wins over the friendship room.
                builder.withString("roomId", mConsultRoomId ?: mRoomId)
                builder.withString("callId", null)
                builder.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                builder.navigation(this)
                finish()
            }
            R.id.retail_card_container -> {
                var userName = mSession.dataHandler?.getUser(mUserId)?.displayname
                // Falls back to the id's localpart, so "@bob:x" with no display name gives "bob".
                if (userName.isNullOrEmpty()) {
                    userName = mUserId.substringBefore(":").substringAfter("@")
                }
                val adviserId = "fcid=$mUserId&name=$userName&avatar=${ImageLoaders.userAvatarLoader().getUrl(mUserId)}"
                // The whole query string is encoded, separators included: "fcid=@bob:x&" becomes
                // "fcid%3D%40bob%3Ax%26".
                val encodeId = URLEncoder.encode(adviserId, "utf-8")
                startApplet(this@FriendInfoActivity, "adviser_zone", "/pages/visitor/visitor-detail", encodeId)
            }
            // The call icons and their containers are handled by the same method.
            R.id.voice_call, R.id.video_call -> {
                startCall(v)
            }
            R.id.voice_call_container, R.id.video_call_container -> {
                startCall(v)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Layout, toolbar and views are set up before any request. For the viewer's own id it returns
     * right after getMyProfile, so the friendship logic, listener, scroll title and navigation-bar
     * colour are never set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_org_personal_detail_new)
        initToolBar(toolbar, "")

        initView()
        getMyProfile()

        if (mUserId == mSession.myUserId) {
            return
        }
        // A consultation room enables send-message directly, with no friendship lookup.
        if (!mConsultRoomId.isNullOrEmpty()) {
            add_as_friend.visibility = View.GONE
            findViewById<LinearLayout>(R.id.send_message_container).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.action_menu_container).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.send_msg_icon).setImageResource(R.drawable.layer_list_newchat_enable)
            findViewById<TextView>(R.id.send_message).setTextColor(themeColor)
        } else {
            runByState()
        }

        // The customer card is offered only for ids with the "@retail_" prefix, and only when the
        // license feature is on and the option does not disable it.
        if (mUserId.startsWith("@retail_")) {
            val feature = FinoChatSDKCoreClient.getInstance().finoLicenseService().feature
            if (feature.isSwan() && !ServiceFactory.getInstance().options.swan.isDisableCustomerCard) {
                findViewById<TextView>(R.id.tv_retail_card).setTextColor(themeColor)
                findViewById<ImageView>(R.id.retail_card_icon).setImageResource(R.drawable.layer_list_retail_card_enable)
                findViewById<LinearLayout>(R.id.retail_card_container).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.retail_card_container).setOnClickListener(this)
            }
        }
        initEventListener()

        // Once the scroll passes the header container's height, the toolbar shows the name;
        // scrolling back above it clears the title. Both checks avoid resetting a title that is
        // already right.
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY >= findViewById<LinearLayout>(R.id.baseContainer).measuredHeight) {
                if (isBlank(findViewById<Toolbar>(R.id.toolbar).title)) {
                    findViewById<Toolbar>(R.id.toolbar).title = friend_name.text
                }
            } else if (!findViewById<Toolbar>(R.id.toolbar).title.isBlank()) {
                findViewById<Toolbar>(R.id.toolbar).title = ""
            }
        }

        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            val window: Window = window
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.color_f5f6f6))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener that onCreate added so the session stops calling into a destroyed
        // activity. It stays null for the viewer's own profile.
        if (mEventsListener != null) {
            mSession.dataHandler?.removeListener(mEventsListener)
        }
    }
}
