/*
 * Lets the user pick where a forwarded message goes, then passes each choice to a confirmation
 * fragment or a follow-up screen. start keeps an optional callback in the companion and puts the
 * payload in the intent as a parcelable extra. onCreate builds the adapter in initRecentList
 * before initData fills it, and that order must be kept because initData writes to mRecentAdapter.
 * initData adds function rows that open pickers under request codes, then loads favourite and
 * common room summaries off the main thread and appends them under a header. onActivityResult
 * sends each picker result to a msgTo* method, which sets targets on the payload read back from
 * the intent and opens ForwardConfirmFragment; OK results from follow-up screens finish the
 * activity.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.model.DividerItem
import com.syvonix.finochat.finocontacts.contact.forward.model.FunctionItem
import com.syvonix.finochat.finocontacts.contact.forward.model.HeaderItem
import com.syvonix.finochat.finocontacts.contact.forward.model.ItemModel
import com.syvonix.finochat.finocontactsapi.ForwardCallback
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.contact.RoomId
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelector
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.externalMark
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.JsonObject
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_activity_forward.*

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.util.JsonUtils

@SuppressLint("CheckResult")
class ForwardActivity : BaseActivity() {

    /**
     * Picker request codes start at 0x100 and follow-up screens use 0x300 to 0x600.
     * onActivityResult matches on these values, so each must stay distinct.
     */
    companion object {
        private const val EXTRA_FOR_CONTACTS = 0x100
        private const val EXTRA_FOR_GROUPS = 0x101
        private const val EXTRA_TAGS_BATCH_FORWARD = 0x102
        private const val EXTRA_CREATE_NEW_ROOM_AND_FORWARD = 0x103
        private const val MESSAGE_FORWARD_TO_EXTERNAL = 0x104

        private const val REQUEST_CODE_MULTI_FORWARD_FINISH = 0x300
        private const val REQUEST_CODE_MULTI_FORWARD_SEARCH = 0x400
        private const val REQUEST_CODE_CREATING_NEW_AND_SEND = 0x500
        private const val REQUEST_CODE_FORWARD_TO_EXTERNAL = 0x600

        /**
         * Intent extra key for the payload. Every handler below reads it back with
         * getParcelableExtra instead of holding it in a field.
         */
        private const val FORWARD_KEY_BASE_MODEL = "FORWARD_KEY_BASE_MODEL"

        /**
         * Lives in the companion, not the instance, so only one callback exists at a time. A
         * second start before onDestroy replaces it, and onDestroy calls it and then clears it.
         */
        private var forwardCallback: ForwardCallback? = null

        /**
         * Returns silently when context is null, so forwardCallback is not replaced in that case.
         */
        fun start(context: Context?, payload: BaseForwardModel, callback: ForwardCallback? = null) {
            if (context == null) {
                return
            }

            forwardCallback = callback
            val intent = Intent(context, ForwardActivity::class.java)
            intent.putExtra(FORWARD_KEY_BASE_MODEL, payload)
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity context such as an application or service context.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Holds a mixed list of ItemModel rows, one HeaderItem and RoomSummary entries. It is assigned
     * in initRecentList, and any access before that throws.
     */
    private lateinit var mRecentAdapter: BaseAdapter<Any>
    /**
     * Passed as both list arguments to selectForResult and to defaultSelectedChats. It is also the
     * fallback when a result carries no EXTRA_RESULT_LIST.
     */
    private val emptyAList = arrayListOf<String>()

    /**
     * Built on first access with no locking. msgToContacts shows it while friend invitations are
     * pending.
     */
    protected val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this, "正在添加好友")
    }

    private fun initData() {
        val list = mutableListOf<ItemModel>()

        // Each function row's listener opens a picker, and the picker's result comes back to
        // onActivityResult under the request code passed here. This row passes one more false
        // argument than the contact rows.
        list.add(FunctionItem(R.string.fc_forward_to_new_room, false, View.OnClickListener {
            ARouter.getInstance().navigation(SelectorService::class.java)
                    .selectForResult(this@ForwardActivity, emptyAList, emptyAList, EXTRA_CREATE_NEW_ROOM_AND_FORWARD, true, false)
        }))

        list.add(DividerItem())

        list.add(FunctionItem(R.string.fc_forward_to_contacts, true, View.OnClickListener {
            ARouter.getInstance().navigation(SelectorService::class.java)
                    .selectForResult(this@ForwardActivity, emptyAList, emptyAList, EXTRA_FOR_CONTACTS, true)
        }))

        list.add(FunctionItem(R.string.fc_forward_to_external_contacts, true, View.OnClickListener {
            ARouter.getInstance().navigation(SelectorService::class.java)
                .selectForResult(this@ForwardActivity, emptyAList, emptyAList, MESSAGE_FORWARD_TO_EXTERNAL, true)
        }))

        // Group chats are picked with ChatSelector instead of SelectorService. currentSession!!
        // throws if no session is active.
        list.add(FunctionItem(R.string.fc_forward_to_group, true, View.OnClickListener {
            ChatSelector.from(this@ForwardActivity)
                    .userId(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                    .defaultSelectedChats(emptyAList)
                    .allowSearch(true)
                    .title(getString(R.string.select_group_chat))
                    .onlyGroupChats(true)
                    .build()
                    .startForResult(EXTRA_FOR_GROUPS)
        }))

        // Must run after the other rows are added, because it may clear the divider of the row
        // that is currently last, and before addList.
        initSendToExternalButton(list)

        // Function rows are added first so they stay above the header and the room summaries that
        // are appended later on the async path.
        mRecentAdapter.addList(list)

        // Summaries are computed on the computation scheduler and delivered on the main thread.
        // bindToLifecycle drops the result if the activity ends first, and errors are only
        // printed.
        Observable.fromCallable {
            return@fromCallable ServiceFactory.getInstance().sessionManager.currentSession!!.let {
                return@let RoomSummaryUtils.loadRoomSummaries(it).getFavouriteAndCommonSummariesNoneArchived()
            }
        }
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<RoomSummary>> {
                    // The header is added only on success, even when the list is empty. A failed
                    // load leaves only the function rows.
                    mRecentAdapter.add(HeaderItem())
                    mRecentAdapter.addList(it)
                }, Consumer<Throwable> {
                    (it as java.lang.Throwable).printStackTrace()
                })
    }

    private fun initRecentList() {
        // init adapter for recent
        val adapter = BaseAdapter<Any>().apply {
            // Divider and header rows have empty binders. isForViewType picks each layout by the
            // item's class.
            item(R.layout.finocontacts_item_forward_func_divider, onBind = { _, _ -> }, isForViewType = ({ item ->
                item is DividerItem
            }))

            item(R.layout.finocontacts_item_forward_room_list_header, onBind = { _, _ -> }, isForViewType = ({ item ->
                item is HeaderItem
            }))

            // The title is set from a string resource id, and the item's divider flag toggles the
            // divider line. A click is passed on to the item's own listener with the row view.
            item(R.layout.finocontacts_item_forward_func_text, onCreate = { v ->
                FuncTextViewHolder(v, v)
            }, onBind = ({ data, _ ->
                (data as ItemModel).let {
                    title.setText(it.title)
                    divider.visibility = if (it.divider) View.VISIBLE else View.GONE
                }
            }), isForViewType = ({ item ->
                item is FunctionItem
            }), onClick = ({ data, _ ->
                (data as ItemModel).listener?.onClick(itemView)
            }))

            item(R.layout.finocontacts_item_recent_conversation, onCreate = { v ->
                RecentRoomViewHolder(v, v)
            }, onBind = ({ data, _ ->
                (data as RoomSummary).let { summary ->
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    // When the store has no such room, avatar and name are cleared.
                    val room = session.dataHandler.store.getRoom(summary.roomId)
                    // room is looked up again at bind time, so rows for rooms missing from the
                    // store still appear, but blank.
                    room?.let { r ->
                        ImageLoaders.roomAvatarLoader().load(
                            itemView.context,
                            ServiceFactory.getInstance().sessionManager.currentSession!!,
                            r,
                            avatar
                        )
                        name.text = RoomUtils.getRoomDisplayName(itemView.context,
                            ServiceFactory.getInstance().sessionManager.currentSession!!,
                            r)
                    } ?: run {
                        avatar.setImageDrawable(null)
                        name.text = ""
                    }

                    // Both values are computed even when room is null. The bot label needs a
                    // direct room, a non-null friend id and isBot to be true.
                    val isDirect = RoomSummaryUtils.isDirectRoom(room, summary)
                    val friendId = RoomSummaryUtils.getOppositeFriendUserId(room, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                    isBot.visibility = if (isDirect && friendId!=null && isBot(friendId)) View.VISIBLE else View.GONE

                    // Every branch sets the visibility of both roomTypeMark and roomType, because
                    // holders are reused. A branch that skipped one would show the previous row's
                    // state. SHARE and PRIVATE show the channel mark and a label, and PUBLIC shows
                    // the mark only.
                    when(room?.channelType){
                        ChannelType.SHARE -> {
                            roomTypeMark.visibility = VISIBLE
                            roomTypeMark.setImageResource(R.drawable.fc_ic_channel_mark)
                            roomType.visibility = VISIBLE
                            roomType.text = itemView.context.getString(R.string.fc_room_type_channel_share)
                        }
                        ChannelType.PRIVATE -> {
                            roomTypeMark.visibility = VISIBLE
                            roomTypeMark.setImageResource(R.drawable.fc_ic_channel_mark)
                            roomType.visibility = VISIBLE
                            roomType.text = itemView.context.getString(R.string.fc_room_type_channel_private)
                        }
                        ChannelType.PUBLIC -> {
                            roomTypeMark.visibility = VISIBLE
                            roomTypeMark.setImageResource(R.drawable.fc_ic_channel_mark)
                            roomType.visibility = GONE
                            roomType.text = ""
                        }
                        else -> {
                            // A null room, or an unencrypted one, hides the mark.
                            if (room?.isEncrypted == true) {
                                roomTypeMark.visibility = VISIBLE
                                roomTypeMark.setImageResource(R.drawable.fc_ic_encryption_room_mark)
                            } else {
                                roomTypeMark.visibility = GONE
                            }
                            // 显示房间类型：保密房间
                            if (room?.state?.is_secret == true) {
                                // The label text goes through SecurityWallReplace.replace before
                                // display.
                                roomType.visibility = VISIBLE
                                roomType.text = SecurityWallReplace.replace("保密")
                            } else {
                                roomType.visibility = GONE
                                roomType.text = ""
                            }
                        }
                    }

                    //标注外联人
                    if (isDirect) {
                        // Only direct rooms get an external marker. A blank user id, or a
                        // non-direct room, clears the text so a reused row does not keep it.
                        val userId = RoomUtils.getDirectChatUserId(room?.state, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                        if (!userId.isNullOrBlank()) {
                            externalMark(external, userId)
                        } else {
                            external.text = ""
                        }
                    } else {
                        external.text = ""
                    }
                }
            }), isForViewType = ({ item ->
                item is RoomSummary
            }), onClick = ({ data, _ ->
                (data as RoomSummary).let { summary ->
                    intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL).apply {
                        // The clicked summary's room id becomes the target, and the payload is
                        // handed to the confirmation fragment in single mode with a null last
                        // argument.
                        setRoom(summary.roomId)
                        ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_SINGLE, supportFragmentManager, this@apply, null)
                    }
                }
            }))
        }

        roomList.adapter = adapter
        // Must be assigned here, before initData runs, because the lateinit field is read there.
        mRecentAdapter = adapter
        roomList.setWillNotDraw(false)
        roomList.layoutManager = LinearLayoutManager(this)
        roomList.adapter = mRecentAdapter
    }

    /**
     * Chooses the last function row by payload type. ForwardText always gets the external row.
     * ForwardContent gets it only when its message type is one of the listed seven, and any other
     * type removes the last divider. Other payload types also remove the last divider.
     * ForwardContent with unparsable content or a null type leaves the list unchanged.
     */
    private fun initSendToExternalButton(list: MutableList<ItemModel>) {
        // Clears the divider flag of whichever row is currently last, and does nothing on an empty
        // list.
        val removeLastDivider = {
            val item = list.lastOrNull()
            item?.let {
                it.divider = false
            }
        }
        val base = intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL)
        // The new row has no divider because it is always appended last.
        val addExternalItem = {
            list.add(FunctionItem(
                    title = R.string.fc_forward_to_external,
                    divider = false,
                    listener = View.OnClickListener {
                        // Its OK result arrives as REQUEST_CODE_FORWARD_TO_EXTERNAL, which
                        // finishes this activity.
                        ForwardToExternalActivity.start(this, base, REQUEST_CODE_FORWARD_TO_EXTERNAL)
                    }))
        }
        when(base) {
            is ForwardContent-> {
                val content = gson.fromJson(base.content, JsonObject::class.java)
                // When parsing yields null, nothing is added or cleared.
                content?.let {
                    var json = it
                    // If the object wraps a nested content object, that inner object is used for
                    // the type lookup. For example, a type of m.image adds the row, and m.audio
                    // removes the divider instead.
                    if (json.has("content")) {
                        json = json.getAsJsonObject("content")
                    }
                    var msgType = JsonUtils.getMessageMsgType(json)
                    if (msgType != null) {
                        if (listOf("m.text", "m.alert", "m.emote",
                                        "m.url", "m.image", "m.video",
                                        "m.file").contains(msgType)) {
                            addExternalItem()
                        } else {
                            removeLastDivider()
                        }
                    }
                }
            }
            is ForwardText-> {
                addExternalItem()
            }
            else -> {
                removeLastDivider()
            }
        }
    }

    /**
     * Used for both the contacts picker and the external-contacts picker. It counts selected users
     * with no cached room first, and if there are none it opens the multi-mode confirmation at
     * once. Otherwise it invites each of them and opens the confirmation only after every new room
     * can be entered.
     */
    private fun msgToContacts(data: Intent?) {
        if (data == null) {
            // A null result shows a toast and forwards nothing.
            Toast.makeText(this, "没有已选择联系人，发送失败", Toast.LENGTH_SHORT).show()
            return
        }

        val contacts = data.getStringArrayListExtra("EXTRA_RESULT_LIST") ?: emptyAList
        val payload = intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL)

        var shouldAddFriendNum = 0
        contacts.forEach {
            // ContactsCache maps a user id to a room id, as the put below shows. A blank entry
            // marks a user who needs an invitation first.
            if (ContactsCache.get(it).isNullOrBlank()) {
                shouldAddFriendNum++
            }
        }

        if (shouldAddFriendNum == 0) {
            payload.apply {
                setContacts(contacts)
                ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, this, null)
            }
            return
        }

        var addedFriendNum = 0
        // The same access token goes into each invitation sent in this batch.
        val accessToken = ServiceFactory.getInstance().sessionManager.currentSession!!.credentials.accessToken

        contacts.forEach { userId ->
            if (ContactsCache.get(userId).isNullOrBlank()) {
                // The dialog is shown once, for the first uncached contact, and later contacts
                // find it already showing.
                if (!loadingDialog.isShowing) {
                    loadingDialog.show()
                }

                val invitation = SendInvitation(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, userId, accessToken, "")

                // Declared before assignment so the interval's own callbacks can dispose it after
                // the first tick that passes the filter.
                var disposable: Disposable? = null
                // Created here, on the main thread where onActivityResult runs, so the delayed
                // confirmation also runs on the main looper.
                val handler = Handler()
                RetrofitUtil.apiService()
                        .addFriend(invitation)
                        .compose(bindUntilEvent<RoomId>(ActivityEvent.DESTROY))
                        .throttleFirst(5, TimeUnit.SECONDS)
                        .asyncIO()
                        .subscribe(Consumer<RoomId> {
                    Log.i("ForwardActivity", "sendInvitationAndEnter() - RoomId from server: ${it.roomId}")

                    // 保存正常数据
                    val roomId = it.roomId
                    // Caching the room id means a later selection of this user counts as already
                    // added.
                    ContactsCache.put(userId, roomId)

                    // 发送通知
                    RxBus.post(ContactsUIEvent(fromNetwork = true))

                    // wait until the new room can be entered
                    disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                            .filter { ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.store.getRoom(roomId).canEnter() }
                            .compose(bindUntilEvent<Long>(ActivityEvent.DESTROY))
                            .asyncIO()
                            .subscribe(Consumer<Long> {
                                // Disposing on the first passing tick lets each contact raise
                                // addedFriendNum only once.
                                disposable?.dispose()
                                addedFriendNum++
                                if (addedFriendNum >= shouldAddFriendNum) {
                                    // The delay grows with the number of invited users. For
                                    // example, 3 selected contacts with 2 uncached give
                                    // shouldAddFriendNum = 2, so the confirmation opens 2000 ms
                                    // after the second room can be entered.
                                    handler.postDelayed({
                                        loadingDialog.dismiss()
                                        payload.apply {
                                            setContacts(contacts)
                                            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, this, null)
                                        }
                                    }, 1000L * shouldAddFriendNum)
                                }
                            }, Consumer<Throwable> {
                                disposable?.dispose()
                                Log.e("ForwardActivity", "sendInvitationAndEnter $it")

                                // Errors close the dialog, even if other invitations are still
                                // pending.
                                loadingDialog.dismiss()
                            })
                }, Consumer<Throwable> {
                    loadingDialog.dismiss()
                })
            }
        }
    }

    /**
     * contacts is null when data is null. The payload read uses !!, and the activity's OK result
     * finishes this activity.
     */
    private fun msgToCreatingRoom(data: Intent?) {
        val contacts = data?.getStringArrayListExtra("EXTRA_RESULT_LIST")
        ForwardCreatingActivity.start(this, intent?.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL)!!, contacts, REQUEST_CODE_CREATING_NEW_AND_SEND)
    }

    private fun msgToGroups(data: Intent?) {
        if (data == null) {
            Toast.makeText(this, "没有已选择群聊，发送失败", Toast.LENGTH_SHORT).show()
            return
        }

        // The group picker returns room ids, so they go to setRooms instead of setContacts.
        val list = data.getStringArrayListExtra("EXTRA_RESULT_LIST") ?: emptyAList
        intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL).apply {
            setRooms(list)
            ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, this, null)
        }

    }

    private fun msgToTags(data: Intent?) {
        // A null tag list does nothing. Otherwise each tag's toFcid is kept when non-empty and
        // passed as contacts.
        val tags = data?.getParcelableArrayListExtra<TagUser>("EXTRA_TAGS_FOR_RESULT")
        if (tags != null) {
            val contacts = tags
                .map { it.toFcid }
                .filter { !it.isNullOrEmpty() } as ArrayList

            intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL).apply {
                setContacts(contacts)
                ForwardConfirmFragment.start(ForwardConfirmFragment.FORWARD_MODE_MULTI, supportFragmentManager, this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result is ignored for every request code. Cancelling a picker or follow-up
        // screen therefore keeps this list open.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when(requestCode) {
            EXTRA_FOR_CONTACTS -> {
                msgToContacts(data)
            }
            EXTRA_CREATE_NEW_ROOM_AND_FORWARD -> {
                msgToCreatingRoom(data)
            }
            EXTRA_FOR_GROUPS -> {
                msgToGroups(data)
            }
            EXTRA_TAGS_BATCH_FORWARD -> {
                msgToTags(data)
            }
            // External contacts take the same invite-then-confirm path as regular contacts.
            MESSAGE_FORWARD_TO_EXTERNAL -> {
                msgToContacts(data)
            }
            // An OK result from any follow-up screen ends the forward flow.
            REQUEST_CODE_MULTI_FORWARD_FINISH, REQUEST_CODE_MULTI_FORWARD_SEARCH, REQUEST_CODE_CREATING_NEW_AND_SEND,
            REQUEST_CODE_FORWARD_TO_EXTERNAL -> {
                finish()
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_forward)
        initToolBar(toolbar)

        super.setTitle(R.string.send_to_friends)

        // The search screen receives the payload. Its OK result comes back as
        // REQUEST_CODE_MULTI_FORWARD_SEARCH and finishes this activity.
        searcher.setOnClickListener {
            ForwardSearcherActivity.start(
                this,
                ForwardActivity.REQUEST_CODE_MULTI_FORWARD_SEARCH,
                intent.getParcelableExtra(ForwardActivity.FORWARD_KEY_BASE_MODEL) as BaseForwardModel
            )
        }

        // Must run before initData, which adds to mRecentAdapter.
        initRecentList()

        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onSuccess is called on every destroy, whatever the outcome, and the field is then
        // cleared so the callback is not kept.
        forwardCallback?.onSuccess()

        forwardCallback = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.complete -> {
                // Makes the system call onPrepareOptionsMenu again before ForwardMultipleActivity
                // opens.
                invalidateOptionsMenu()

                ForwardMultipleActivity.start(this, intent.getParcelableExtra<BaseForwardModel>(FORWARD_KEY_BASE_MODEL), REQUEST_CODE_MULTI_FORWARD_FINISH)

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // onPrepareOptionsMenu runs each time the menu is prepared, so it inflates only when the
        // item is missing. Inflating again would add a duplicate item.
        if (menu.findItem(R.id.complete) == null) menuInflater.inflate(R.menu.menu_complete, menu)

        val compMenu = menu.findItem(R.id.complete)
        compMenu.title = getString(R.string.multi_select)

        return super.onPrepareOptionsMenu(menu)
    }

}
