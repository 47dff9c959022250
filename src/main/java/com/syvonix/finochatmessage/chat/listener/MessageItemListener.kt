/*
 * Handles taps, double taps and long presses on the rows of one chat room's message list, and
 * turns them into navigation, popup menus, editor changes and bus events. The message adapter
 * calls the interface methods. Most of them parse the row's event content into a Message and
 * branch on its msgtype, after first letting the chat room manager's roomEventHandler consume the
 * action. A long press builds a PopupMenu from MsgOption objects that all share the same adapter,
 * position and room state; forward, favorite and save may wait on a server security check before
 * they are enabled. Several paths cast the hosting Activity to RoomActivity or RoomEditor, so the
 * listener expects to be created inside such an activity.
 */
package com.syvonix.finochatmessage.chat.listener

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.components.view.getBitmap
import com.syvonix.finochat.components.view.items
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.common.TextViewerActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.modules.custom.BubbleImageView
import com.syvonix.finochat.repository.account.RetailAccountHelper
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.matrix.downloadMediaWithProgress
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.repository.matrix.isWaterMark
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.roomTopicProperty
import com.syvonix.finochat.repository.message.ReEditMsgCache
import com.syvonix.finochat.repository.sendBroadcast
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.router.FinoRouter
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.AppType
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter
import com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import com.syvonix.finochatmessage.chat.adapter.holders.ImageVideoViewHolder
import com.syvonix.finochatmessage.chat.convoui.ConvActionHandler
import com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity
import com.syvonix.finochatmessage.chat.ui.LocationActivity
import com.syvonix.finochatmessage.chat.ui.MessageListFragment
import com.syvonix.finochatmessage.chat.ui.ReadReceiptActivity
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity
import com.syvonix.finochatmessage.mergeforward.CombineForwardActivity
import com.syvonix.finochatmessage.model.convo.models.ConvoLayout
import com.syvonix.finochatmessage.model.convo.models.ConvoMessage
import com.syvonix.finochatmessage.model.convo.widget.BaseWidget
import com.syvonix.finochatmessage.model.convo.widget.ConvButton
import com.syvonix.finochatmessage.model.convo.widget.Widget
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.showSoftInput
import com.google.gson.GsonBuilder

import io.reactivex.Single

import java.io.File
import java.net.HttpURLConnection

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.ProxyFor
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.RoomMember
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.AppletMessage
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.ImageTextMessage
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.TextCardMessage
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.EventDisplay
import org.gallarel.androidsdk.util.JsonUtils
import org.gallarel.androidsdk.util.Log

import retrofit2.HttpException

/**
 * The class-level CheckResult suppression covers the Rx subscriptions below, whose Disposable
 * results are not kept.
 */
@SuppressLint("CheckResult")
class MessageItemListener(private val mActivity: Activity, private val mRoom: Room, private val mMessageListFragment: MessageListFragment) : AbstractMessagesAdapter.IMessageItemListener {
    /**
     * Read once at construction; the !! means a listener can only be created while a session
     * exists, and every later member uses this same session.
     */
    private val mSession : MXSession = ServiceFactory.getInstance().sessionManager.currentSession!!
    /**
     * Captured at construction and used by onContentClick, while onContentLongClick looks the
     * manager up again.
     */
    private val chatRoomManager = ServiceFactory.getInstance().chatRoomManager

    companion object {
        private const val LOG_TAG = "MessageItemListener"
    }

    /**
     * Walks every adapter row, not only the visible ones, and collects image and video messages in
     * list order so the viewer can page through them; rows whose message has flag 2 are left out.
     * Only the tapped row at position takes its thumbnail URL and key from the live view holder,
     * which must then be an ImageVideoViewHolder. Other images get no thumbnail, while videos use
     * the thumbnail stored in their own message.
     */
    private fun getMediaMsgData(adapter: MessagesListAdapter, viewHolder: RecyclerView.ViewHolder?, position: Int): java.util.ArrayList<MediaViewerData> {
        val videos = java.util.ArrayList<MediaViewerData>()
        for (i in 0 until adapter.itemCount) {
            val messageRow = adapter.getItem(i)
            // Each row's content is parsed again on every call, so the cost grows with the item
            // count; onContentClick runs this inside Single.fromCallable with asyncIO.
            val message = JsonUtils.toMessage(messageRow.event.content)
            if(!message.hasFlag(2)) {
                if (message.msgtype == Message.MSGTYPE_IMAGE) {
                    val imageMessage = message as ImageMessage
                    var thumbUrl: String? = null
                    var thumbEncryptedFileInfo: EncryptedFileInfo? = null
                    if (i == position) {
                        thumbUrl = (viewHolder as ImageVideoViewHolder).thumbnailUrl
                        thumbEncryptedFileInfo = viewHolder.thumbEncryptedFileInfo
                    }
                    val video = MediaViewerData(
                            message.toJson(),
                            message.msgtype,
                            imageMessage.url ?: "",
                            imageMessage.mimeType,
                            imageMessage.file,
                            thumbUrl,
                            null,
                            thumbEncryptedFileInfo,
                            message.body,
                            messageRow.event.eventId,
                            fileSize = imageMessage.info?.size,
                            hasOriginalImage = imageMessage.hasOriginalImage
                    )
                    videos.add(video)
                } else if (message.msgtype == Message.MSGTYPE_VIDEO) {
                    val videoMessage = message as VideoMessage
                    val video = MediaViewerData(
                            message.toJson(),
                            message.msgtype,
                            videoMessage.url,
                            videoMessage.info?.mimetype,
                            videoMessage.file,
                            videoMessage.thumbnailUrl,
                            videoMessage.info?.thumbnail_info?.mimetype,
                            videoMessage.info?.thumbnail_file,
                            message.body,
                            messageRow.event.eventId,
                            fileSize = videoMessage.info?.size
                    )
                    videos.add(video)
                }
            }
        }
        return videos
    }

    /**
     * Returns true only when url parses to a host that equals the current homeserver host,
     * ignoring case; a null url, a url without a host or a missing homeserver config each give
     * false.
     */
    private fun isSessionServerUrl(url: String?): Boolean {
        val host = Uri.parse(url ?: return false).host ?: return false
        val serverHost = mSession.homeServerConfig?.homeserverUri?.host ?: return false
        return host.equals(serverHost, ignoreCase = true)
    }

    /**
     * Finds the tapped message in the list from getMediaMsgData by comparing urls; the first equal
     * url wins, so two rows sharing a url both open at the earlier one, and -1 comes back when
     * nothing matches.
     */
    private fun getMediaMsgPosition(videos: List<MediaViewerData>, message: Message): Int {
        return videos.indices.firstOrNull { (message as? MediaMessage)?.url == videos[it].url } ?: -1
    }

    /**
     * Turns the media cache's progress stream into a Single that emits the downloaded file once.
     * The first progress event triggers a single notifyItemChanged so the row can show its
     * download state. Later events only pass through the completion filter, and the Single errors
     * if the stream ends without a complete event. Whenever adapter is given, position must be
     * given too.
     */
    fun downloadMedia(mediaUrl: String, mimeType: String?, adapter: MessagesListAdapter?, position: Int?, info: EncryptedFileInfo? = null): Single<File> {
        // Local to each call, so each download refreshes its row once no matter how many progress
        // events arrive.
        var started = false
        return ServiceFactory.getInstance().sessionManager.mediaCache!!.run {
            downloadMediaWithProgress(mediaUrl, mimeType, info = info)
                    .doOnNext { if (!started) { adapter?.notifyItemChanged(position!!); started = true } }
                    .filter { it.isComplete }
                    .map { it.data!! }
                    .firstOrError()
        }
    }

    /**
     * Forwards to the host only when it is a RoomActivity; with any other activity the call is
     * dropped, as in the two audio callbacks below.
     */
    override fun onAddMessageRow(row: MessageRow, isNew: Boolean) {
        (mActivity as? RoomActivity)?.onAddMessageRow(row, isNew)
    }

    override fun onAudioPlayModeChanged(isEarpiece: Boolean, isSpeaker: Boolean) {
        (mActivity as? RoomActivity)?.onAudioPlayModeChanged(isEarpiece, isSpeaker)
    }

    override fun onAudioStartPlay(isEarpiece: Boolean) {
        (mActivity as? RoomActivity)?.onAudioStartPlay(isEarpiece)
    }

    /**
     * Opens the friend profile unless one of three checks stops it: member avatar clicks are
     * disabled in the app config, the app is a retail build with the swan feature, or the room is
     * a bot customer service room while swan service-bot room jumps are disabled.
     */
    override fun onAvatarClick(itemView: View, roomMember: RoomMember, pf: ProxyFor?) {
        val roomTopicProperty = mRoom.roomTopicProperty
        if (!ServiceFactory.getInstance().options.appConfig.chat.memberAvatarClickEnable) {
            return
        }

        //swan零售版不响应头像点击
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        if (licenseService.feature.isSwan()
                && ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
            return
        }
        //swan机器人会话禁用
        if (roomTopicProperty.isBotCustomService()
                && ServiceFactory.getInstance().options.swan.isDisableServiceBotRoomJump
        ) {
            return
        }

        // When the message was sent on behalf of someone, the ProxyFor user id and display name
        // replace the room member's, so the profile shown is the proxied user's.
        ARouter.getInstance().navigation(IFriendInfoManager::class.java).toActivity(
                mActivity,
                pf?.user_id ?: roomMember.userId,
                pf?.display_name ?: roomMember.getName(mRoom.dataHandler)
        )
    }

    /**
     * Always returns true, so the long press counts as consumed even when nothing happens.
     */
    override fun onAvatarLongClick(view: View?, roomMember: RoomMember): Boolean {
        // 当前用户点头像不做响应
        if (roomMember.userId == mSession.myUserId)
            return true

        // 单聊中不做@提醒
        if (RoomSummaryUtils.isDirectRoom(mSession.dataHandler, mRoom.roomId))
            return true

        // The name from RemarkManager and the user id go to the room's remind helper; the cast
        // requires the host to be a RoomActivity.
        val userName = RemarkManager.globalDisplayName(roomMember.userId)
        (mActivity as RoomActivity).mRemindHelper.remindMember(
                userName,
                roomMember.userId
        )
        return true
    }

    /**
     * Taps on message events branch on msgtype, taps on call hangup events may start a call again,
     * and other event types are ignored.
     */
    override fun onContentClick(adapter: MessagesListAdapter, viewHolder: RecyclerView.ViewHolder, contentView: View, messageRow: MessageRow, position: Int) {
        if (messageRow.event.type == Event.EVENT_TYPE_MESSAGE) {
            val message = JsonUtils.toMessage(messageRow.event.content)

            val eventHandler = chatRoomManager.roomEventHandler
            // A room event handler that returns true has handled the tap itself, and none of the
            // built-in behaviour below runs.
            if (eventHandler?.onMessageClick(mActivity, messageRow.event, message) == true) {
                return
            }

            // Watermarking needs both the room's own watermark setting and the app-wide watermark
            // option.
            val showWatermark = mRoom.isWaterMark() && ServiceFactory.getInstance().options.appConfig.watermark.watermark
            when (message.msgtype) {
                "m.url" -> {
                    val info = (message as UrlMessage).info
                    // Any non-empty action ends the click here, including actions not listed
                    // below, which then do nothing. Retail apps act on the listed actions, while
                    // staff apps only get a toast.
                    if (!info.action.isNullOrEmpty()) {
                        when (info.action) {
                            "swan.native.sign","swan.native.open_account" -> {
                                if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
                                    WebViewActivity.start(mActivity, info.url, info.title)
                                } else if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
                                    Toast.makeText(mActivity,"只有客户能操作",Toast.LENGTH_LONG).show()
                                }
                            }
                            "swan.native.login" -> {
                                if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
                                    // When the account type is "trade" only a toast is shown;
                                    // otherwise an implicit intent limited to this app's package
                                    // opens the trade login and carries the current room id as
                                    // "oldRoomId".
                                    if ("trade" == RetailAccountHelper.accountType) {
                                        Toast.makeText(mActivity,"已登录",Toast.LENGTH_LONG).show()
                                    } else {
                                        val intent = Intent("swan.native.login.trade")
                                        intent.setPackage(mActivity.packageName)
                                        intent.putExtra("oldRoomId", mRoom.roomId)
                                        mActivity.startActivity(intent)
                                    }
                                } else if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
                                    Toast.makeText(mActivity,"只有客户能操作",Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        return
                    }

                    // Links in the app's own scheme go through the router instead of a web view.
                    if (FinoRouter.isFinoScheme(info.url)) {
                        FinoRouter.navigate(mActivity, info.url)
                        return
                    }

                    var url = info.url
                    // The session token is appended only for knowledge-base links whose host
                    // matches the homeserver host, and only when there is a token.
                    val token = ServiceFactory.getInstance().sessionManager.currentSession?.credentials?.authorization
                    if (info.source == "知识库" && isSessionServerUrl(url) && token != null) {
                        // Example: token T on a link with no query appends "?jwt=T", while a link
                        // that already ends in "?a=1" becomes "?a=1&jwt=T".
                        url += (if (url?.contains("?") == true) "&" else "?") + "jwt=$token"
                    }
                    WebViewActivity.start(mActivity, url, info.title, roomId = mRoom.roomId)
                }
                Message.MSGTYPE_LOCATION -> {
                    val locationMessage = message as LocationMessage
                    val info = locationMessage.info

                    mActivity.startActivity<LocationActivity>(
                            *LocationActivity.viewLocation(
                                    info.name,
                                    info.address,
                                    info.latitude,
                                    info.longitude,
                                    messageRow.event.eventId,
                                    mRoom.roomId,
                                    message.msgtype,
                                    message.toJson()
                            )
                    )
                }
                "m.textcard" -> {
                    FinoRouter.navigate(mActivity, (message as TextCardMessage).info.url)
                }
                "m.image_text" -> {
                    FinoRouter.navigate(mActivity, (message as ImageTextMessage).info.url)
                }
                // File, audio, image and video messages first take the encryption info,
                // original-image flag and size from their concrete class; audio and any other
                // MediaMessage subtype fall to the last branch with no file info and a size of 0.
                Message.MSGTYPE_FILE, Message.MSGTYPE_AUDIO, Message.MSGTYPE_IMAGE, Message.MSGTYPE_VIDEO -> {
                    val mediaMessage = message as MediaMessage
                    val encryptedFile: EncryptedFileInfo?
                    val hasOriginalImage: Boolean?
                    val size: Long?
                    if (message is ImageMessage) {
                        encryptedFile = message.file
                        hasOriginalImage = message.hasOriginalImage
                        size = message.info?.size
                    } else if (message is VideoMessage) {
                        encryptedFile = message.file
                        hasOriginalImage = false
                        size = message.info?.size
                    } else if (message is FileMessage) {
                        encryptedFile = message.file
                        hasOriginalImage = false
                        size = message.info?.size
                    } else {
                        encryptedFile = null
                        hasOriginalImage = false
                        size = 0
                    }

                    // Messages with flag 2 and all file messages open in SecurityViewerActivity.
                    // This only happens once the persisted init_X5_environment_success preference
                    // is true; until then the user gets a loading toast and nothing opens. The
                    // flag itself is passed on as "isSecurity".
                    if(message.hasFlag(2) || message.msgtype == Message.MSGTYPE_FILE) {
                        val prefs = ServiceFactory.getInstance().sessionManager.applicationContext.getSharedPreferences("pref_persist", 0)
                        val xInit = prefs.getBoolean("init_X5_environment_success", false)
                        if (!xInit) {
                            mActivity.toast(R.string.loading_plug_in)
                            return
                        }
                        val video = MediaViewerData(
                                message.toJson(),
                                message.msgtype,
                                mediaMessage.url,
                                mediaMessage.mimeType,
                                encryptedFile,
                                name = mediaMessage.body,
                                eventId = messageRow.event.eventId,
                                hasOriginalImage = hasOriginalImage,
                                fileSize = size
                        )
                        mActivity.startActivity<SecurityViewerActivity>(
                                "extra" to video,
                                "roomId" to mRoom.roomId,
                                "isSecurity" to message.hasFlag(2),
                                "isWaterMark" to showWatermark
                        )
                    } else if (message.msgtype == Message.MSGTYPE_IMAGE || message.msgtype == Message.MSGTYPE_VIDEO) {
                        // Unflagged images and videos open the gallery viewer with every media
                        // row, starting at the tapped one; unflagged audio matches neither branch,
                        // so the tap does nothing here.
                        Single.fromCallable { getMediaMsgData(adapter, viewHolder, position) }.asyncIO().subscribe({
                            val mediaPosition = getMediaMsgPosition(it, message)
                            val imageView: ImageView = contentView.findViewById(R.id.msg_image)
                            // The tapped image view goes to the fragment as the shared element
                            // before the viewer starts, so both sides of the transition use the
                            // same view.
                            mMessageListFragment.updateSharedElementView(imageView)
                            ImageVideoViewerActivity.start(
                                    mActivity, it, mediaPosition,
                                    imageView, mRoom.roomId,
                                    showWatermark
                            )
                        }, {
                            // A failure is only logged, and no viewer opens.
                            Log.e(LOG_TAG, "getMediaMsgData : ${it.localizedMessage}")
                        })
                    }
                }
                "m.businesscard" -> {
                    val info = (message as BusinessCardMessage).info
                    // A card without a user id cannot open a profile, so a toast is shown instead.
                    if (info.user_id == null) {
                        mActivity.toast(mActivity.getString(R.string.invalid_business_card))
                        return
                    }
                    ARouter.getInstance().navigation(IFriendInfoManager::class.java).toActivity(mActivity, info.user_id, info.user_name)
                }
                "fc.applet" -> {
                    val info = (message as AppletMessage).info
                    // appStartParams may be null, in which case a null page URL is passed to
                    // startApp.
                    FinoChatClient.getInstance().appletManager.startApp(mActivity,
                            info.appId, info.appStartParams?.pageURL)
                }
                "fc.investmentCollection" -> {
                    val info = (message as InvestmentCollectionMessage)
                    // Retail apps broadcast the portfolio info as JSON under the
                    // openportfoliodetail action. Staff apps open staffUrl in a web view, or show
                    // a toast when it is blank; other app types do nothing.
                    if (ServiceFactory.getInstance().options.appType == AppType.RETAIL.value) {
                        val contentJson = GsonBuilder().create().toJson(info.info)
                        sendBroadcast(mActivity, "com.syvonix.finochat.event.openportfoliodetail", "openPortfolioDetail", contentJson)
                    } else if (ServiceFactory.getInstance().options.appType == AppType.STAFF.value) {
                        if (info.info.staffUrl.isNullOrBlank()) {
                            Toast.makeText(mActivity,"不能浏览空链接", Toast.LENGTH_SHORT).show()
                        } else {
                            WebViewActivity.start(mActivity, info.info.staffUrl!!, "投资组合")
                        }
                    }
                }
                "m.combine_forward" -> {
                    val info = (message as CombineForwardMessage)
                    CombineForwardActivity.start(contentView.context, info, mRoom.roomId)
                }
            }
        }
        else if (messageRow.event.type == Event.EVENT_TYPE_CALL_HANGUP) {
            // Hangup content is converted into a plain map so reason and info can be read without
            // a typed model.
            val map = JsonUtils.toMap(messageRow.event.content.asJsonObject.toString())
            val info = map["info"] as? Map<*, *>
            val isVideoCall = info?.get("isVideoCall") as? String
            // A callee who did not respond posts a StartIpCallEvent on RxBus. isVideoCall equal to
            // "1" marks it as a video call, and a missing value counts as voice.
            if ((map["reason"] as? String) == "IMXCall.CALL_ERROR_USER_NOT_RESPONDING") {
                RxBus.post(StartIpCallEvent(isVideoCall.equals("1")))
            }
            else {
                // Otherwise only a duration that truncates to -1 posts the same event: -1.0 or
                // -1.5 do, 0.0 does not. A duration that is not a Double yields null and posts
                // nothing.
                val duration = info?.get("duration") as? Double

                if (duration != null && duration.toInt() == -1) {
                    RxBus.post(StartIpCallEvent(isVideoCall.equals("1")))
                }
            }
        }
    }

    /**
     * Only text messages react. The viewer gets the rendered display text rather than the raw
     * body, the same two-part watermark rule as single taps, and the message format.
     */
    override fun onContentDoubleClick(contentView: View, messageRow: MessageRow) {
        val message = JsonUtils.toMessage(messageRow.event.content)
        if (message.isTextMessage()) {
            TextViewerActivity.start(
                    mActivity,
                    EventDisplay(mActivity, messageRow.event, messageRow.roomState).textualDisplay.toString(),
                    ServiceFactory.getInstance().options.appConfig.watermark.watermark && mRoom.isWaterMark(),
                    messageRow.event.roomId,
                    message.format
            )
        }
    }

    /**
     * Returns false for non-message events so the adapter can handle them; for message events it
     * builds the popup and returns true.
     */
    override fun onContentLongClick(adapter: MessagesListAdapter, itemView: View, point: PointF, messageRow: MessageRow, position: Int): Boolean {
        if (messageRow.event.type != Event.EVENT_TYPE_MESSAGE) {
            return false
        }

        // PopupMenu needs a view to anchor to, so a zero-size view is added to the activity's
        // content root at the touch point and used as the anchor. It is removed again when the
        // popup is dismissed.
        View(mActivity).also { anchor ->
            val rootLayout = mActivity.findViewById<ViewGroup>(android.R.id.content)
            anchor.layoutParams = ViewGroup.LayoutParams(0, 0)
            rootLayout.addView(anchor)
            anchor.x = point.x
            anchor.y = point.y
            val popup = PopupMenu(mActivity, anchor, Gravity.CENTER)
            popup.setOnDismissListener {
                rootLayout.removeView(anchor)
            }
            popup.menuInflater.inflate(R.menu.menu_room_message, popup.menu)

            val menu = popup.menu
            // Every menu item starts hidden, and the options set up below decide what is shown.
            menu.items.forEach { item -> item.isVisible = false }

            val chatRoomManager = ServiceFactory.getInstance().chatRoomManager
            val eventHandler = chatRoomManager.roomEventHandler
            // When the room event handler takes over, the anchor is removed here, because the
            // popup is never shown and its dismiss listener never runs.
            if (eventHandler?.onMessageLongClick(mActivity, menu, mRoom, messageRow.event, messageRow.roomState) == true) {
                rootLayout.removeView(anchor)
                return true
            }

            val event = messageRow.event
            val message = JsonUtils.toMessage(event.content)
            // The tapped row's view holder must be a CommonInfoViewHolder.
            val holder = mMessageListFragment.messageListView.getChildViewHolder(itemView) as CommonInfoViewHolder
            // Each option ties one menu entry to this event and message. RecognizeQrCodeOption
            // gets the bitmap of the row's image view, or null when the row has none.
            val options: Array<MsgOption?> = arrayOf(
                    CopyOption(event, message, holder),
                    CancelDownloadOption(event, message),
                    CancelUploadOption(event, message),
                    ResendOption(event, mMessageListFragment.messageSendService, message),
                    RedactOption(event, mMessageListFragment.messageSendService, message),
                    SaveOption(event, this, message),
                    RecognizeQrCodeOption(
                            mMessageListFragment,
                            event,
                            itemView.findViewById<BubbleImageView>(R.id.msg_image)?.getBitmap(),
                            message),
                    ForwardOption(event, message),
                    FavoriteOption(event, message),
                    AddKnowledgeOption(event, message),
                    MultiSelectOption(event, message, holder, messageRow),
                    QuoteOption(event, message, this),
                    TodoOption(event, message),
                    AudioPlayModeOption(event, message, holder),
                    AudioToTextOption(event, message, holder)
            )

            val enableOptions = options.filterNotNull()
            // The room event handler gets the menu and the full option list before any option is
            // checked.
            ServiceFactory.getInstance().chatRoomManager.roomEventHandler?.onRegisterMessageOptionMenu(
                    mActivity,
                    menu,
                    enableOptions,
                    mRoom,
                    event,
                    messageRow.roomState,
                    message,
                    holder
            )

            // Each option needs context, menu, adapter, position and room state set before
            // checkEnable is called on it.
            enableOptions.forEach { opt ->
                opt.context = mActivity
                opt.menu = menu
                opt.adapter = adapter
                opt.position = position
                opt.roomState = messageRow.roomState
                opt.checkEnable()
            }

            // Maps menu item ids to options for the click listener; if two options share a menuId,
            // the later one wins.
            val menuMap = enableOptions.associate { o -> Pair(o.menuId, o) }

            // Forward, favorite and save are the options that can depend on the server's security
            // wall; any of them that is not a SecurityOption is dropped.
            val needSecurityOptions = arrayOf(
                    menuMap[R.id.forward],
                    menuMap[R.id.favorite],
                    menuMap[R.id.save]
            ).filterIsInstance<SecurityOption>()

            // When any of them needs a check, the security wall for the media URL is fetched and
            // each option's isSecurityEnabled subject receives a value; otherwise all of them are
            // enabled at once.
            if (needSecurityOptions.any { it.needCheckSecurity }) {
                // The shadowing cast assumes that a message needing the check is a MediaMessage.
                val message = message as MediaMessage
                baseNetDiskApi.getSecurityWall(message.url).asyncIO().subscribe({
                    it!!.run {
                        securityWall?.owner = owner
                        // A null wall or a null flag counts as allowed, since only an explicit
                        // false disables an option. Values go out in the order forward, favorite,
                        // save.
                        needSecurityOptions[0].isSecurityEnabled.onNext(securityWall?.isForwardable != false)
                        needSecurityOptions[1].isSecurityEnabled.onNext(securityWall?.isFavoriteable != false)
                        needSecurityOptions[2].isSecurityEnabled.onNext(securityWall?.isDownloadable() != false)
                    }
                }, {
                    Log.e(LOG_TAG, "onContentLongClick:check security", it)
                    // HTTP 410 Gone gets the deleted-content toast and any other failure a generic
                    // one; in both cases the options receive no value.
                    if (it is HttpException && it.code() == HttpURLConnection.HTTP_GONE) {
                        mActivity.toast(mActivity.getString(R.string.error_delete))
                    } else {
                        mActivity.toast(mActivity.getString(R.string.failed))
                    }
                })
            } else {
                needSecurityOptions.forEach { it.isSecurityEnabled.onNext(true) }
            }

            // A tap runs the matching option's process and always reports the item as handled.
            popup.setOnMenuItemClickListener { item ->
                menuMap[item.itemId]?.process()
                true
            }
            popup.show()
        }
        return true
    }

    /**
     * Widgets and buttons are passed to ConvActionHandler, and a button also needs the host as a
     * RoomEditor. Any other BaseWidget type is ignored.
     */
    override fun onConvAction(message: ConvoMessage, layout: ConvoLayout, widget: BaseWidget) {
        when(widget) {
            is Widget -> ConvActionHandler.handleWidgetAction(mActivity, message, widget, mMessageListFragment.messageSendService)
            is ConvButton -> ConvActionHandler.handleButtonAction(mActivity, mRoom, message, layout, widget, mMessageListFragment.messageSendService, mActivity as RoomEditor)
        }
    }

    /**
     * eventId here is an R.id view id, not an event id. Resend runs without extra setup, while the
     * cancel options need context, adapter and position set before process; any other id does
     * nothing.
     */
    override fun onEventAction(adapter: MessagesListAdapter, event: Event, finalTextMsg: String, eventId: Int, position: Int) {
        val message = JsonUtils.toMessage(event.content)
        if (eventId == R.id.resend_message) {
            ResendOption(event, mMessageListFragment.messageSendService, message).process()
        }
        else if (eventId == R.id.cancel_upload || eventId == R.id.cancel_download) {
            val msgOption = if (eventId == R.id.cancel_upload) {
                CancelUploadOption(event, message)
            } else {
                CancelDownloadOption(event, message)
            }

            msgOption.run {
                context = mActivity
                this.adapter = adapter
                this.position = position
                process()
            }
        }
    }


    /**
     * Replaces whatever the editor holds with a quote block: the sender's display name and the
     * message's dsbody inside corner brackets, followed by a dashed separator, with the cursor at
     * the end. An unknown sender gives an empty name, and a host that is not a RoomEditor leaves
     * everything untouched.
     */
    fun onQuote(event: Event, message: Message) {
        val mEditor = mActivity as? RoomEditor
        val text = mEditor?.editText

        val userId = event.sender
        val user = mSession.dataHandler?.getUser(userId)
        val displayname = user?.displayname ?: ""
        text?.setText("「$displayname:${message.dsbody()}」\n- - - - - - - - - - - - - - -\n")
        text?.setSelection(text.text.length)
    }

    override fun onReEditMsg(adapter: MessagesListAdapter, event: Event) {
        val editor = mActivity as? RoomEditor
        val text = editor?.editText
        // The cache is keyed by the id of the redacted event, taken from this redaction event's
        // redacts field.
        val cache = ReEditMsgCache.get(event.redacts)
        // When cached text exists, it is appended to the editor, the cursor moves to the end and
        // the keyboard opens; otherwise the re-edit overtime toast shows and the row is redrawn.
        if (null !== cache) {
            text?.append(cache)
            text?.setSelection(text.text.length)
            mActivity.showSoftInput(text!!)
        } else {
            mActivity.toast(R.string.reedit_overtime_message)
            adapter.notifyItemChanged(adapter.getMessageRow(event.eventId))
        }
    }

    /**
     * Opens the read receipt list for this event; mUserId is not passed on.
     */
    override fun onReadReceiptClick(mUserId: String, roomId: String, eventId: String, senderId: String) {
        ReadReceiptActivity.start(mActivity, roomId, eventId, senderId)
    }

    /**
     * Entering or leaving select mode shows or hides the forward and favorite buttons, which stay
     * disabled until onSelectRowChanged sees rows. Favorite is shown only when the net-disk
     * feature and the favorite option are both on. Chat input is turned off while selecting, and
     * the soft keyboard is hidden.
     */
    override fun onSelectModeChanged(selectMode: Boolean) {
        mActivity.findViewById<TextView>(R.id.tv_forward).apply {
            visibility = if (selectMode) View.VISIBLE else View.GONE
            isEnabled = false
        }
        mActivity.findViewById<TextView>(R.id.tv_favorite).apply {
            visibility = if (selectMode && FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk()
                    && ServiceFactory.getInstance().options.appConfig.chat.favorite) View.VISIBLE else View.GONE
            isEnabled = false
        }
        (mActivity as RoomActivity).toggleInput(!selectMode)
        if (selectMode) {
            mActivity.hideSoftInput()
        }
    }

    /**
     * Forward is enabled for any non-empty selection; favorite also needs the net-disk feature and
     * the favorite option, the same conditions that control its visibility.
     */
    override fun onSelectRowChanged(rows: List<MessageRow>) {
        mActivity.findViewById<TextView>(R.id.tv_forward).isEnabled = !rows.isEmpty()
        mActivity.findViewById<TextView>(R.id.tv_favorite).isEnabled = when {
            rows.isEmpty() -> false
            FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk() -> {
                ServiceFactory.getInstance().options.appConfig.chat.favorite
            }
            else -> false
        }
    }
}
