package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.model.account.Payload
import com.syvonix.finochat.model.cgws.PortfolioData
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.matisse.obtainMatissePreviewResult
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.RoomEditor
import com.syvonix.finochatmessage.chat.tools.mediaUri
import com.syvonix.finochatmessage.chat.tools.RemindHelper
import com.syvonix.finochatmessage.chat.tools.RoomMediaChooser
import com.syvonix.finochatmessage.chat.tools.RoomMediasSender
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.trello.rxlifecycle2.android.ActivityEvent
import com.zhihu.matisse.Matisse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.BusinessCardInfo
import org.gallarel.androidsdk.rest.model.message.BusinessCardMessage
import org.gallarel.androidsdk.rest.model.message.ProductInfo
import org.gallarel.androidsdk.rest.model.message.Signal

import sj.keyboard.widget.EmoticonsEditText

/**
 * Room screen that sends messages, media and QQ relays for a single room.
 */
class RoomActivity : BaseActivity(), MessageListFragment.IOnScrollListener, MessageListFragment.IEventSyncListener, MessageListFragment.ILoadListener, RoomEditor {
    private lateinit var mRoomMediasSender: RoomMediasSender

    private var mLatestDisplayedEvent: Event? = null

    private var mFragment: MessageListFragment? = null

    private lateinit var mRoom: Room

    private lateinit var mRoomMediaChooser: RoomMediaChooser

    lateinit var mRemindHelper: RemindHelper

    private lateinit var mEditText: EmoticonsEditText

    // Sends what another screen returned in [data], depending on [type].
    private fun sendNonTextMessage(data: Intent?, type: Int) {
        when (type) {
            1 -> {
                mRoomMediasSender.sendMedias(data)
            }
            2 -> {
                // A picture just taken with the camera wins over the shared mediaUri. Each is
                // cleared after sending so the same item is not sent again on a later result.
                if (mRoomMediaChooser.lastPictureUri != null) {
                    mRoomMediasSender.sendMedia(SharedDataItem(mRoomMediaChooser.lastPictureUri))
                    mRoomMediaChooser.lastPictureUri = null
                } else {
                    mediaUri?.let {
                        mRoomMediasSender.sendMedia(SharedDataItem(it))
                        mediaUri = null
                    }
                }
            }
            3 -> {
                // Images are sent in original quality when the flag is absent or there is no
                // result intent.
                val isOriginal = data?.getBooleanExtra("extra_result_original_enable", true)
                        ?: true
                // Every picked item carries the same original-quality flag.
                val containers = Matisse.obtainResult(data).mapTo(ArrayList()) { uri ->
                    SharedDataItem(uri).apply {
                        originalEnable = isOriginal
                    }
                }
                mRoomMediasSender.sendMedias(containers)
            }
            5 -> {
                val location = data?.getSerializableExtra("location") as? LocationActivity.Location
                location?.apply {
                    mFragment?.messageSendService?.sendLocationMessage(name, address, latitude, longitude)
                }
            }
            6 -> {
                val nameList = data?.getStringArrayListExtra("RESULT_NAME_LIST")
                val idList = data?.getStringArrayListExtra("RESULT_ID_LIST")
                mRemindHelper.remindMembers(nameList, idList!!)
            }
            7 -> {
                val list = obtainMatissePreviewResult(this, data)?.mapTo(ArrayList()) {
                    SharedDataItem(it)
                }
                list?.let {
                    mRoomMediasSender.sendMedias(it)
                }
            }
            // Type 10 closes the room screen instead of sending anything.
            10 -> finish()
            11 -> {
                // Each portfolio entry is sent as its own message.
                data?.getParcelableExtra<PortfolioData>("EXTRA_PORTFOLIO")?.list?.forEach {
                    mFragment?.messageSendService?.sendInvestmentCollectionMessage(it)
                }
            }

            12 -> {
                // Gson returns null for a null string, so a missing extra sends nothing.
                val products: List<ProductInfo>? = gson.fromJson(data?.getStringExtra("EXTRA_PRODUCTS"),
                        object : TypeToken<List<ProductInfo>>() {}.type)
                if (products != null) {
                    for (product in products) {
                        // Each product becomes a separate message with the same recommendation
                        // body.
                        mFragment?.messageSendService?.sendProductMessage(getString(R.string.product_recommend_body), product)
                    }
                }
            }
            13 -> {
                // Without a result nothing is sent and the input box is left as it is.
                data ?: return
                // The input is emptied before the channel mention goes out as its own text
                // message.
                mEditText.setText("")
                val channelId = data.getStringExtra("EXTRA_CREATED_CHANNEL_ID")
                val channelNameRaw = data.getStringExtra("EXTRA_CREATED_CHANNEL_NAME")
                val channelName = "#$channelNameRaw"
                val signals = ArrayList<Signal>()
                val json = JsonObject().apply {
                    val userId = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                    addProperty("inviter", userId)
                    addProperty("roomId", channelId)
                }
                // The mention range starts at 0 and spans the "#" plus the raw name. For example,
                // the name "news" gives the text "#news" and the range 0 to 5.
                signals.add(Signal("#", json, 0, channelNameRaw.length + 1))
                mFragment?.messageSendService?.sendTextMessage(channelName, null, null, signals, null)
            }
            14 -> {
                data ?: return
                val info = BusinessCardInfo().apply {
                    // Only the first selected contact becomes the business card.
                    user_id = data.getStringArrayListExtra("EXTRA_RESULT_LIST")[0]
                    user_name = data.getStringArrayListExtra("EXTRA_RESULT_LIST_NAME")[0]
                }
                val msg = BusinessCardMessage().apply { this.info = info }
                mFragment?.messageSendService?.send(msg)
            }
        }
    }

    private fun sendQQImage(uri: Uri) {
        val topic = RoomSummaryUtils.getTopic(mRoom.topic)
        val qqStateJson = getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("pref_qq_state", "")
        val qq = Gson().fromJson(qqStateJson, QQState::class.java).qq
        val qqId = topic.qqid
        // The QQ chat id is the topic's qqid without the own QQ number and without colons.
        var chatId = qqId

        // For example, qqid "123:456" with own number "123" becomes ":456" and then "456".
        if(qqId.contains(qq)){
            chatId = qqId.replace(qq, "")
        }
        if(chatId.contains(":")){
            chatId = chatId.replace(":","")
        }
        // Chat type 0 is a direct chat and 1 is a group chat.
        val chatType = if(topic.isDirect){
            0
        }else{
            1
        }

        val path = getRealPathFromURI(uri)
        val file = File(path)

        val payload = Payload(
                qq,
                qq,
                chatId, chatType, 0, file.name, ""
        )

        // The part is always labelled image/png.
        val requestFile = RequestBody.create(MediaType.parse("image/png"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        Log.i("ttt", "sendTextToQQ\uff1a$payload")
        // The request is dropped when the activity is destroyed. Success and error results are
        // both ignored.
        RetrofitUtil.apiService().sendImageToQQ(chatType, qq, qq, chatId, "remote", 0, body)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })
    }

    private fun sendQQText(text : String){
        val topic = RoomSummaryUtils.getTopic(mRoom.topic)
        val qqStateJson = getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("pref_qq_state", "")
        val qq = Gson().fromJson(qqStateJson, QQState::class.java).qq
        val qqId = topic.qqid
        // The QQ chat id is the topic's qqid without the own QQ number and without colons.
        var chatId = qqId

        if(qqId.contains(qq)){
            chatId = qqId.replace(qq, "")
        }
        if(chatId.contains(":")){
            chatId = chatId.replace(":","")
        }
        val chatType = if(topic.isDirect){
            0
        }else{
            1
        }
        val payload = Payload(
                qq,
                qq,
                chatId, chatType, 0, "", text
        )
        Log.i("ttt", "sendTextToQQ\uff1a$payload")
        // Same lifecycle binding as the image upload, and the outcome is not reported.
        RetrofitUtil.apiService().sendTextToQQ(payload)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })
    }

    private fun sendReadReceipt() {
        // Marks the room read up to the last event shown in the list.
        mRoom.sendReadReceipt(mLatestDisplayedEvent, null)
    }

}
