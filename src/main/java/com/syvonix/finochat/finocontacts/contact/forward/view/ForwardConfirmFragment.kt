/*
 * Shows a dialog that previews content about to be forwarded, the target conversations as a row of
 * avatars and a leave-message box, then forwards the content when the user confirms. The companion
 * start() puts the mode and a BaseForwardModel payload into the arguments. onViewCreated resolves
 * the target room summaries from the payload, builds a preview based on the payload's subtype,
 * fills the avatar list and sets the title. A throttled confirm click starts one coroutine that
 * may first send a once-a-day identity text into some single chats and then hands everything to
 * ForwardService. mSummariesList and mBatchAdapter are shared by these steps, and forwardJob stops
 * a second run from starting while one is active.
 */
package com.syvonix.finochat.finocontacts.contact.forward.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finochat.components.utils.gson.getGson
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.forward.adapter.ForwardAvatarAdapter
import com.syvonix.finochat.finocontacts.contact.forward.batch.BatchAdapter
import com.syvonix.finochat.finocontacts.contact.forward.utils.ForwardService
import com.syvonix.finochat.finocontactsapi.ForwardCallback
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardBatch
import com.syvonix.finochat.model.forward.ForwardCombine
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardEventId
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.model.forward.ForwardUrl
import com.syvonix.finochat.modules.base.BaseDialogFragment
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.image.loader.implement.GlideUriCache
import com.syvonix.finochat.repository.matrix.roomType
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MD5Utils
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.utility.utils.hideSoftInput
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jakewharton.rxbinding3.view.clicks
import com.makeramen.roundedimageview.RoundedImageView

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.message.AppletMessage
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.JsonUtils

class ForwardConfirmFragment : BaseDialogFragment() {

    /**
     * Created only by initBatchView. Any path that calls refresh or notifyDataSetChanged on it
     * must run initBatchView first, or the lateinit access throws.
     */
    private lateinit var mBatchAdapter: BatchAdapter

    private var callback: ForwardCallback? = null

    /**
     * The coroutine started by sendSingleMessageBeforeForword. While it is active, further confirm
     * taps return at once instead of forwarding twice.
     */
    private var forwardJob: Job? = null

    /**
     * Read from the arguments once, on first access. NONE skips locking, so this must only be
     * touched from the main thread, as every caller here is.
     */
    private val payload by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<BaseForwardModel>(PAYLOAD)
    }

    private lateinit var mAdapter: ForwardAvatarAdapter
    /**
     * Assigned in onViewCreated before the preview and avatar list are built. The same list feeds
     * the avatar adapter, the count in the title and ForwardService.
     */
    private lateinit var mSummariesList: ArrayList<RoomSummary>
    private val singleChatRoomSummaryList = arrayListOf<RoomSummary>()

    /**
     * The non-null assertion on the current session means the first access throws when no session
     * is open.
     */
    private val mStore by lazy(LazyThreadSafetyMode.NONE) {
        ServiceFactory.getInstance().sessionManager
            .getCurrentSession()!!.dataHandler.store
    }

    /**
     * The destination string chooses the source: contact ids, room ids, or both for "MIXED".
     * Results go into a hash set, so equal summaries are kept once and the order is not kept. A
     * null payload, a null destination or any other destination value gives an empty list.
     */
    private fun getAllSummaries(): ArrayList<RoomSummary> {
        payload?.destination?.let {
            val list = hashSetOf<RoomSummary>()
            when (it) {
                "Contacts" -> {
                    userIdsToSummaries(list)
                }
                "Room" -> {
                    roomIdsToSummaries(list)
                }
                "MIXED" -> {
                    userIdsToSummaries(list)
                    roomIdsToSummaries(list)
                }
            }
            return ArrayList(list)
        }
        return arrayListOf()
    }

    /**
     * Inflating with attachToRoot true returns the container, so the lookups below search the
     * whole container. A thumbnail that is not an http or https URL is turned into a download URL
     * through the session's content manager. It becomes an empty string when there is no session,
     * and the placeholder then shows.
     */
    private fun inflateApplet(appletMessage: AppletMessage) {
        layoutInflater.inflate(R.layout.finocontacts_view_forward_applet, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
            .also {
                it.findViewById<TextView>(R.id.title).text = appletMessage.info.appTitle
                var cover: String? = appletMessage.info.appThumbnail
                if (!URLUtil.isHttpUrl(cover) && !URLUtil.isHttpsUrl(cover)) {
                    cover = ServiceFactory.getInstance()
                        .sessionManager.getCurrentSession()?.contentManager?.getDownloadableUrl(cover, false) ?: ""
                }
                it.findViewById<ImageView>(R.id.img).run {
                    val placeHolder = R.drawable.fc_default_applet_cover
                    // Placeholder, error and fallback all use the default cover. override(70) asks
                    // Glide for a 70-pixel-square load.
                    val option = RequestOptions()
                        .placeholder(placeHolder)
                        .error(placeHolder)
                        .fallback(placeHolder)
                        .override(70)
                        .autoClone()
                    Glide.with(this)
                        .load(cover)
                        .apply(option)
                        .into(this)
                }
            }
    }

    /**
     * Shows one summary row with the message count. Tapping the row swaps messagePanel for
     * batchPanel, and batchIcon swaps them back. Entries that JsonUtils cannot convert are dropped
     * by filterNotNull. For example, five strings with one unconvertible entry show "5" in the row
     * but four items in the list.
     */
    private fun inflateBatchMessages(forwardBatch: ForwardBatch) {
        val title = getString(R.string.one_by_one_forward)
        val desc = getString(R.string.message_total, forwardBatch.eventContent.size)
        val view = inflateSimple(title, desc)
        view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
        view.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.batchPanel).visibility = View.VISIBLE
            mBatchAdapter.notifyDataSetChanged()
        }
        requireView().findViewById<ImageView>(R.id.batchIcon).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.batchPanel).visibility = View.GONE
        }
        val messages = forwardBatch.eventContent.map {
            JsonUtils.toMessage(getGson().fromJson(it, JsonElement::class.java))
        }.filterNotNull()
        mBatchAdapter.refresh(messages)
    }

    /**
     * The casts rely on the message object's class matching its msgtype. Every type other than
     * image and applet falls through to the text-style row.
     */
    private fun inflateByMsgType(message: Message) {
        when (message.msgtype) {
            Message.MSGTYPE_IMAGE -> inflateImage(message as ImageMessage)
            "fc.applet" -> inflateApplet(message as AppletMessage)
            else -> inflateOthers(message)
        }
    }

    /**
     * An image that carries flag 2 shows as a text row, built from the replaced title and the
     * message body, and no picture is loaded. Otherwise the image URL is resolved through
     * GlideUriCache before Glide loads it.
     */
    private fun inflateImage(imageMessage: ImageMessage) {
        if (imageMessage.hasFlag(2)) {
            val messageTitle = SecurityWallReplace.replace("保密盘图片")
            val content = imageMessage.body
            inflateSimple(messageTitle, content)
        } else {
            layoutInflater.inflate(R.layout.finocontacts_view_forward_image, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
                .findViewById<RoundedImageView>(R.id.img)
                .also {
                    Glide.with(this)
                        .load(GlideUriCache.getUrl(imageMessage.url))
                        .into(it)
                }
        }
    }

    private fun inflateOthers(message: Message) {
        // Picks a localized label for the message kind. Unknown kinds get the generic message
        // label.
        val msgType = when (message.msgtype) {
            Message.MSGTYPE_TEXT -> getString(R.string.fc_text)
            Message.MSGTYPE_FILE -> getString(R.string.file)
            Message.MSGTYPE_AUDIO -> getString(R.string.audio)
            Message.MSGTYPE_VIDEO -> getString(R.string.message_type_video)
            "m.combine_forward" -> getString(R.string.message_combine_forward_chat_record)
            "m.url" -> getString(R.string.link)
            Message.MSGTYPE_LOCATION -> getString(R.string.finosdkcommon_location)
            else -> getString(R.string.message)
        }

        val view = layoutInflater.inflate(R.layout.finocontacts_view_forward_text, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
        // Every branch formats the same two-slot template with the label and a body. The two fixed
        // body markers are swapped for localized bracketed names, and a null body becomes an empty
        // string.
        var text = when {
            message.dsbody() == "[个人名片]" -> {
                val modifiedMessageTile = getString(R.string.finocontacts_forward_message_preview_multi_type)
                String.format(modifiedMessageTile, msgType, "[${getString(R.string.message_type_fc_business_card)}]")}
            message.dsbody() == "[位置信息]" -> {
                val modifiedMessageTile = getString(R.string.finocontacts_forward_message_preview_multi_type)
                String.format(modifiedMessageTile, msgType, "[${getString(R.string.location_information)}]")}
            else -> {
                val modifiedMessageTile = getString(R.string.finocontacts_forward_message_preview_multi_type)
                String.format(modifiedMessageTile, msgType, message.dsbody() ?: "")
            }
        }
        view.findViewById<TextView>(R.id.text).text = text
        // Text messages get an arrow and an expandable panel that shows the full formatted text.
        // textIcon closes the panel again.
        if (message.isTextMessage()) {
            val textPreview = requireView().findViewById<TextView>(R.id.textPreview)
            textPreview.text = text
            view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.textIcon).setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.textPanel).visibility = View.GONE
            }
            view.setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.textPanel).visibility = View.VISIBLE
            }
        } else if (message.msgtype == "m.combine_forward") {
            initBatchView()
            val combineMsg = (message as CombineForwardMessage).events.map {
                JsonUtils.toMessage(getGson().fromJson(it.content, JsonElement::class.java))
            }.filterNotNull()
            mBatchAdapter.refresh(combineMsg)
            view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            view.setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.batchPanel).visibility = View.VISIBLE
                mBatchAdapter.notifyDataSetChanged()
            }
            requireView().findViewById<ImageView>(R.id.batchIcon).setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.batchPanel).visibility = View.GONE
            }
        }
    }

    /**
     * The payload is read from the arguments again here, and its subtype chooses the preview
     * layout. Every branch inflates into viewContainer.
     */
    private fun inflatePreviewContainer() {
        when (val forward = arguments?.getParcelable<BaseForwardModel>(PAYLOAD)) {
            is ForwardContent -> {
                // Some payloads wrap the message inside a "content" key. For example,
                // {"content":{"msgtype":...}} is unwrapped to the inner object before conversion.
                var jsonObj = getGson().fromJson(forward.content, JsonObject::class.java)
                if (jsonObj.has("content")) {
                    jsonObj = jsonObj.getAsJsonObject("content")
                }
                val message = JsonUtils.toMessage(jsonObj)
                if (message.body == "[个人名片]"){
                    message.body = "[${getString(R.string.message_type_fc_business_card)}]"
                }
                inflateByMsgType(JsonUtils.toMessage(jsonObj))
            }
            is ForwardText -> {
                // Plain text is shown through the text-preview template and can be expanded into
                // the full-text panel, as text messages are.
                val view = layoutInflater.inflate(R.layout.finocontacts_view_forward_text, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
                val text = view.findViewById<TextView>(R.id.text)
                val messageTitle = getString(R.string.finocontacts_forward_message_url_text)
                text.text =String.format(messageTitle, forward.text)
                view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
                val textPreview = requireView().findViewById<TextView>(R.id.textPreview)
                textPreview.text = forward.text
                requireView().findViewById<ImageView>(R.id.textIcon).setOnClickListener {
                    requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.textPanel).visibility = View.GONE

                }
                view.setOnClickListener {
                    requireView().findViewById<LinearLayout>(R.id.messagePanel).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.textPanel).visibility = View.VISIBLE
                }
            }
            is ForwardUrl -> {
                // A URL gets a single formatted row with no arrow and no expansion.
                val view = layoutInflater.inflate(R.layout.finocontacts_view_forward_text, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
                val messageTitle = getString(R.string.finocontacts_forward_message_url_preview)
                val urlTitle = String.format(messageTitle, forward.url)
                val text = view.findViewById<TextView>(R.id.text)
                text.text = urlTitle
            }
            is ForwardEventId -> {
                // Looks up the event in the local store by event id and source room, then previews
                // its content like any other message.
                val event = mStore.getEvent(forward.eventId, forward.fromRoomId)
                val message = JsonUtils.toMessage(event.content)
                inflateByMsgType(message)
            }
            is ForwardBatch -> {
                // A batch of exactly one entry is previewed as that single message. Any other
                // size, zero included, shows the batch summary and list; with zero entries the row
                // reads a count of 0.
                if (forward.eventContent.size == 1) {
                    val jsonObj = JsonParser().parse(forward.eventContent[0])
                    val message = JsonUtils.toMessage(jsonObj)
                    inflateByMsgType(message)
                } else {
                    initBatchView()
                    inflateBatchMessages(forward)
                }
            }
            is ForwardCombine -> {
                // The batch view is prepared before dispatch. When the parsed message is a
                // combined forward, inflateOthers builds its own adapter again and fills it.
                val jsonObj = JsonParser().parse(forward.eventContent)
                val message = JsonUtils.toMessage(jsonObj)
                initBatchView()
                inflateByMsgType(message)
            }
            else -> {
                // An unrecognized payload only shows a toast. The dialog stays open with an empty
                // preview area.
                Toast.makeText(requireActivity(), "未知类型", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Formats the title and content through the two-slot template. The row is returned so callers
     * can add an arrow or a click handler.
     */
    private fun inflateSimple(messageTile: String, content: String): View {
        val view = layoutInflater.inflate(R.layout.finocontacts_view_forward_text, requireView().findViewById<FrameLayout>(R.id.viewContainer), true)
        val modifiedMessageTile = getString(R.string.finocontacts_forward_message_preview_multi_type)
        val modifiedContent = String.format(modifiedMessageTile, messageTile, content)
        view.findViewById<TextView>(R.id.text).text = modifiedContent
        return view
    }


    /**
     * Each call replaces the previous adapter on batchList, so rows held by an older adapter are
     * no longer shown.
     */
    private fun initBatchView() {
        mBatchAdapter = BatchAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.batchList).layoutManager =
                LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.batchList).adapter = mBatchAdapter
    }

    /**
     * Must run after mSummariesList is assigned. It sets up the horizontal avatar strip and then
     * the title count.
     */
    private fun initRecyclerView() {
        val context = requireContext()
        mAdapter = ForwardAvatarAdapter(context)
        requireView().findViewById<RecyclerView>(R.id.previewList).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = mAdapter
        }

        mAdapter.setData(mSummariesList)
        initTitle(mSummariesList.size)
    }

    private fun initTitle(number: Int?) {
        // A missing arguments bundle falls back to single mode, and so does a missing mode key,
        // because getInt then returns 0, which equals FORWARD_MODE_SINGLE.
        if ((arguments?.getInt(FORWARD_MODE) ?: FORWARD_MODE_SINGLE) == FORWARD_MODE_SINGLE) {
            requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.finocontacts_send_to_single)
        } else {
            requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.finocontacts_send_to_multiple)
            // In multi mode the confirm button shows the count of targets. For example, three
            // summaries give the send label followed by "(3)".
            requireView().findViewById<Button>(R.id.btnConfirm).text =
                    getString(R.string.send) + "($number)"
        }
    }

    /**
     * Each room id is looked up in the session store, and the result goes into the shared set that
     * getAllSummaries passed in.
     */
    private fun roomIdsToSummaries(list: HashSet<RoomSummary>) {
        payload?.roomsList?.asSequence()
            ?.map {
                mStore.getSummary(it)
            }
            ?.toCollection(list)
    }

    /**
     * Runs in lifecycleScope, so it is cancelled when the fragment's lifecycle ends. Rooms whose
     * type matches the fc_chat string are single chats. For each one, the other member is found,
     * and if that member is in another organization, the statement tags are fetched with the given
     * authorization. Forwarding starts only after every room has been handled.
     */
    private fun sendSingleMessageBeforeForword(roomSummaryList: ArrayList<RoomSummary>, authorization: String) {
        if (forwardJob?.isActive == true) return
        forwardJob = lifecycleScope.launch {
            for (roomSummary in roomSummaryList) {
                val room = ServiceFactory.getInstance().chatRoomManager.getRoom(roomSummary.roomId)
                if (room.roomType == context!!.getString(com.syvonix.finochat.sdkcommon.R.string.fc_chat)) {
                    val roomMembers = room.members
                    var toUser = RoomMember()
                    // Keeps the last member whose id differs from the current user's. With several
                    // other members, the last one wins.
                    for (member in roomMembers) {
                        if (member.userId != ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
                            toUser = member
                    }
                    // A room with no other member falls back to the user's own id. The
                    // organization check below then matches, and the tag request is skipped.
                    if (toUser.userId == null) toUser.userId =  ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                    if (AppUtils.getOrganizationName(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId) != AppUtils.getOrganizationName(toUser.userId)) {
                        try {
                            val response =
                                RetrofitUtil.apiService().getSingleChatStatementTagsSuspend(
                                    toUser.userId!!,
                                    authorization
                                )
                            val tags = response!!.tags
                            // An empty tag list needs no greeting, so the loop moves on to the
                            // next room.
                            if (tags.isEmpty()) {
                                continue
                            }
                            val spList =
                                context!!.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                            // The key hashes the target user, the API URL, a fixed suffix and the
                            // room id. The daily limit is therefore tracked separately for each
                            // user, server and room.
                            val key = MD5Utils.getMD5String(toUser.userId + AppUtils.getApiURL(context!!) + "single_chat_statement_send_system_last" + room.roomId)
                            if (tags.contains("单聊声明")) {
                                // The default 0 means the text has never been sent, and 0 is
                                // always before today's start, so the first forward to this user
                                // sends it. After that, the text goes out at most once per
                                // calendar day.
                                if (spList.getLong(
                                        key,
                                        0
                                    ) < AppUtils.getTodayZero()
                                ) {
                                    FinoChatClient.getInstance().chatRoomManager()
                                        .getMessageSendService(room).apply {
                                            // Sends the greeting built from the user's
                                            // organization name, with "@" removed, and display
                                            // name. It uses the "text/identity" mimetype.
                                            sendTextMessage(
                                                "你好,我是${AppUtils.getOrganizationName(
                                                    ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                                                ).replace(
                                                    "@",
                                                    ""
                                                )}的${ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUser.displayname}",
                                                mimetype = "text/identity"
                                            )
                                        }
                                    // commit writes synchronously, so the timestamp is stored
                                    // before the next room or the next forward reads it.
                                    spList.edit().putLong(
                                        key,
                                        System.currentTimeMillis()
                                    ).commit()
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("sendSingleMessageBeforeForword", "获取单聊认证状态失败")
                        }
                    }
                }
            }
            // Reached after the loop finishes, so every greeting attempt is made before
            // ForwardService starts.
            startForword()
        }
    }

    /**
     * Passes the activity, payload, targets and typed leave message to ForwardService. It then
     * hides the keyboard, reports RESULT_OK and finishes the host activity, which also closes the
     * dialog.
     */
    private fun startForword(){
        val activity = activity
        val payload = payload
        ForwardService(
            activity,
            payload,
            summaries = mSummariesList,
            leavedMsg = requireView().findViewById<EditText>(R.id.leavedMessage).text.toString()
        ).send()
        hideSoftInput(requireView().findViewById<EditText>(R.id.leavedMessage), activity)
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()

    }

    /**
     * Each contact id is matched to the single Friend row whose ToFcid equals it. That friend's
     * roomId then gives the summary added to the shared set.
     */
    private fun userIdsToSummaries(list: HashSet<RoomSummary>) {
        payload?.contactsList?.asSequence()
            ?.map {
                DbService.daoSession.friendDao
                    .queryBuilder().where(FriendDao.Properties.ToFcid.eq(it))
                    .unique()
            }
            ?.map {
                mStore.getSummary(it.roomId)
            }
            ?.toCollection(list)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Removes the dialog's title bar and makes the window transparent, so only the layout's
        // own background shows.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return inflater.inflate(R.layout.finocontacts_dialog_forward, container, false)
    }

    /**
     * Sets the width in onStart, where the dialog window already exists. The width is 90% of the
     * display; for example, 1080 px gives 972 px. The height wraps the content.
     */
    override fun onStart() {
        super.onStart()
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)
        dialog?.window?.setLayout((dm.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters here: inflatePreviewContainer and initRecyclerView both need requireView,
        // and initRecyclerView reads mSummariesList.
        mSummariesList = getAllSummaries()
        inflatePreviewContainer()
        initRecyclerView()

        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }

        // throttleFirst passes the first tap and ignores further taps for 2 seconds, on top of the
        // forwardJob check.
        requireView().findViewById<Button>(R.id.btnConfirm).clicks()
                .throttleFirst(2, TimeUnit.SECONDS)
                .subscribe {
                    var title = ""
                    mSummariesList.forEach {
                        title = if (title.isBlank()) {
                            it.roomName

                        } else {
                            title + "、${it.roomName}"
                        }
                    }
                    // A new session is built from the current homeserver config. Its credentials
                    // supply the authorization header for the statement-tag request.
                    val session = FinoChatClient.getInstance().sessionManager.createSession(FinoChatClient.getInstance().sessionManager.getCurrentSession().homeServerConfig)
                    // With no targets the user only gets a toast, and nothing is sent.
                    if (mSummariesList.isEmpty()) {
                    Toast.makeText(requireActivity(), "请选择会话房间", Toast.LENGTH_SHORT).show()
                    } else {
                        sendSingleMessageBeforeForword(mSummariesList, session.credentials.authorization)
                    }
                }
    }

    companion object {

        /**
         * Bundle keys shared by start() and the readers of the arguments.
         */
        private const val PAYLOAD = "PAYLOAD"
        private const val FORWARD_MODE = "FORWARD_MODE"

        const val FORWARD_MODE_SINGLE = 0
        const val FORWARD_MODE_MULTI = 1

        private const val TAG = "ForwardConfirmFragment"

        /**
         * Mode and payload go into the arguments bundle, but the callback is set directly on the
         * new instance. The dialog is then shown under TAG.
         */
        fun start(
            mode: Int,
            manager: FragmentManager,
            payload: BaseForwardModel,
            callback: ForwardCallback? = null
        ) {
            val args = Bundle().apply {
                putInt(FORWARD_MODE, mode)
                putParcelable(PAYLOAD, payload)
            }
            ForwardConfirmFragment().run {
                this.callback = callback
                arguments = args
                show(manager, TAG)
            }
        }

    }

}
