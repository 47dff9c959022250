/*
 * Shows a combined-forward message as a scrolling list. The launch intent carries the
 * CombineForwardMessage as JSON. On a background thread each wrapped event's content becomes a
 * typed Message, and the main thread hands the list to a RecyclerView adapter that has one layout
 * per message family. A synthetic date-range row goes first in that list, so every other row maps
 * back to mMessage.events at adapter position minus one. While converting, image and video
 * messages are collected into mMediaList so that a tap opens the media viewer at that item's
 * index. The toolbar's forward item opens a popup that re-sends the whole combined message, unless
 * the room is flagged secret with forwarding turned off.
 */
package com.syvonix.finochatmessage.mergeforward

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseAdapter.ViewHolder
import com.syvonix.finochat.components.recyclerview.baseAdapter
import com.syvonix.finochat.components.text.chatTs2String
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.forward.ForwardCombine
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.staticMap
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MediaMetaDataUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity
import com.syvonix.finochatmessage.chat.ui.LocationActivity
import com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_merge_bro.*
import kotlinx.android.synthetic.main.item_combine_forward_image.view.container_img
import kotlinx.android.synthetic.main.item_combine_forward_reference.view.container_rl
import kotlinx.android.synthetic.main.item_combine_forward_reference.view.refDescription
import kotlinx.android.synthetic.main.item_combine_forward_reference.view.refImage
import kotlinx.android.synthetic.main.item_combine_forward_reference.view.refTitle
import kotlinx.android.synthetic.main.item_combine_forward_text.view.avatar
import kotlinx.android.synthetic.main.item_combine_forward_text.view.container
import kotlinx.android.synthetic.main.item_combine_forward_text.view.date
import kotlinx.android.synthetic.main.item_combine_forward_text.view.name
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.jetbrains.anko.startActivity
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.AppletMessage
import org.gallarel.androidsdk.rest.model.message.CombineForwardMessage
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.LocationMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.UrlMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.util.JsonUtils

class CombineForwardActivity : BaseActivity() {

    companion object {
        private const val ROOM_ID = "roomid"
        private const val EXTRA_MSG = "MSG"
        private const val MSG_COMBINE_TS = "COMBINE_FORWARD_TS"
        /**
         * Passes the message as JSON and the room id as extras; onCreate parses the first, and the
         * popup's forward action reads the second with a non-null assertion, so both must be
         * present.
         */
        fun start(activity: Context, message: CombineForwardMessage, roomId: String) {
            activity.startActivity(Intent(activity, CombineForwardActivity::class.java)
                    .putExtra(EXTRA_MSG, message.toJson())
                    .putExtra(ROOM_ID, roomId)
            )
        }
    }

    private lateinit var mMessage: CombineForwardMessage
    private lateinit var mAdapter: BaseAdapter<Message>
    /**
     * Holds image and video messages in event order, each with its viewer payload; filled in
     * doOnNext on the background thread and read by row click handlers on the main thread.
     */
    private val mMediaList = arrayListOf<Pair<Message, MediaViewerData>>()

    /**
     * Takes the event index i (adapter position minus one) and shows the avatar only when the
     * sender differs from the previous event's sender; for senders A, A, B the avatar shows at 0,
     * hides at 1 and shows at 2. INVISIBLE rather than GONE keeps the row's layout space.
     */
    private fun frame(view: View, event: Event, i: Int) {
        // Checking i == 0 first keeps the lookup of events[i - 1] from reaching index -1.
        if (i == 0 || event.sender != mMessage.events[i - 1].sender) {
            view.avatar.visibility = View.VISIBLE
            ImageLoaders.userAvatarLoader().loadByUserId(view.avatar.context, event.sender, view.avatar)
        } else {
            view.avatar.visibility = View.INVISIBLE
        }
        view.name.text = event.finSenderName
        view.date.text = chatTs2String(this, event.originServerTs)
    }

    /**
     * Finds the message's slot in mMediaList by equality and returns 0 when it is absent, so the
     * viewer then opens at its first item.
     */
    private fun getIndex(message: Message) =
            mMediaList.indexOfFirst { it.first == message }.coerceAtLeast(0)

    /**
     * Reads Toolbar's private title field by reflection; any failure is logged and yields null.
     * This includes a missing field, or a null value failing the non-null cast.
     */
    private fun getTextView(toolbar: Toolbar): TextView? {
        try {
            val mTitleTextViewField = Toolbar::class.java.getDeclaredField("mTitleTextView")
            mTitleTextViewField.isAccessible = true
            return mTitleTextViewField.get(toolbar) as TextView
        } catch (e: Exception) {
            Log.e("CombineForwardActivity", "getTextView", e)
        }

        return null
    }

    /**
     * Lets the toolbar title wrap to two lines with 3sp of top and bottom padding, and switches
     * the toolbar height to wrap content to fit it; it does nothing if the title view could not be
     * found.
     */
    private fun setTitleStyle() {
        val textView = getTextView(toolbar)
        textView?.apply {
            isSingleLine = false
            maxLines = 2
            setPadding(paddingLeft, context.sp(3), paddingRight, context.sp(3))
            toolbar.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Created lazily without locking because it is only reached from menu handling on the main
     * thread; the callback can refer to mPopupWindow itself since it runs only after
     * initialization has finished.
     */
    private val mPopupWindow: SimplePopupWindow by lazy(LazyThreadSafetyMode.NONE) {
        SimplePopupWindow(this) {
            mPopupWindow.dismiss()
            if (it == R.id.forward) {
                // The assertion throws if the activity was started without the room id extra.
                val roomId = intent.getStringExtra(ROOM_ID)!!
                // Requires a current session; with no session this throws.
                val dataHandler = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
                val room = dataHandler.getRoom(roomId, false)
                // Forwarding is refused, with a short toast, only when the room is both secret and
                // has forwarding disabled; every other room reaches the send path.
                if (room.state.is_secret && !room.state.enable_forward) {
                    val toast = Toast.makeText(this, "此群是保密群，已设置禁止转发", Toast.LENGTH_SHORT)
                    toast.show()
                } else {

                    // Forwards the entire combined message as JSON, not the individual events.
                    val combine = ForwardCombine(mMessage.toJson(), roomId)
                    ARouter.getInstance().navigation(IForwardManager::class.java)
                        .sendForward(this, combine)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_bro)
        // The extra is the JSON written by start; its events list drives both the rows and the
        // date range.
        mMessage = gson.fromJson(intent.getStringExtra(EXTRA_MSG), CombineForwardMessage::class.java)
        initToolBar(toolbar, mMessage.body)
        setTitleStyle()
        setTitle(R.string.combine_and_forward)
        val llm = LinearLayoutManager(this)
        llm.isSmoothScrollbarEnabled = true
        list.layoutManager = llm
        // Each row's layout is picked by testing its msgtype against the isForViewType predicates
        // below.
        list.adapter = list.baseAdapter<Message> {
            // Only the TsMessage inserted at position 0 has this msgtype, so the date layout
            // appears once, at the top.
            item(R.layout.item_combine_forward_date, { data, _ ->
                with(itemView) {
                    date.text = data.body
                }
            }, isForViewType = { it.msgtype == MSG_COMBINE_TS })
            // Position 0 holds the date row, so position 3, for example, binds events[2] for
            // sender, avatar and time.
            item(R.layout.item_combine_forward_text, { data, position ->
                frame(itemView, mMessage.events[position - 1], position - 1)
                itemView.container.text = data.dsbody()
            }, isForViewType = { it.msgtype == "m.text" || it.msgtype == "m.alert" })
            item(R.layout.item_combine_forward_image, { data, position ->
                val message = data as ImageMessage
                frame(itemView, mMessage.events[position - 1], position - 1)
                // When the image has no info, an empty thumbnail URL is passed in.
                ImageLoaders.chatMsgLoader().loadChatPreviewImage(itemView.context,
                        message.url, message.info?.thumbnailUrl
                        ?: "", itemView.container_img, null)
                itemView.container_img.setOnClickListener {
                    // Builds a fresh list of viewer payloads on every click, so the viewer gets
                    // whatever mMediaList holds at that moment.
                    val list = ArrayList(mMediaList.map { it.second })
                    ImageVideoViewerActivity.start(this@CombineForwardActivity, list, getIndex(message), null, null, false, true)
                }
            }, isForViewType = { it.msgtype == "m.image" })
            item(R.layout.item_combine_forward_reference, { data, position ->
                frame(itemView, mMessage.events[position - 1], position - 1)
                if (data is UrlMessage) {
                    ImageLoaders.chatMsgLoader().loadUrlImage(itemView.context, data.info.image, itemView.refImage)
                    itemView.refTitle.text = data.info.title ?: ""
                    // The description prefers the URL, then the domain, then empty text.
                    itemView.refDescription.text = data.info.url ?: data.info.domain ?: ""
                    itemView.container_rl.setOnClickListener {
                        WebViewActivity.start(itemView.context, data.info.url, data.info.title)
                    }
                } else if (data is LocationMessage) {
                    itemView.refTitle.text = data.info.name ?: ""
                    itemView.refDescription.text = data.info.address ?: ""
                    val refImage = itemView.refImage
                    val latitude = data.info.latitude
                    val longitude = data.info.longitude
                    // Requests a static map thumbnail 40dp square for the location's coordinates.
                    val uri = staticMap(latitude, longitude,
                            width = itemView.context.dip(40),
                            height =
                            itemView.context.dip(40))

                    Glide.with(refImage).load(uri).apply(ImageOptions.chatPreviewOptions).into(refImage)
                    itemView.container_rl.setOnClickListener {
                        // The location screen receives the event id and room id of the event
                        // behind this row, along with the location fields and the message JSON.
                        val intent = LocationActivity.viewLocation(data.info.name, data.info.address, data.info.latitude, data.info.longitude, mMessage.events[position - 1].eventId, mMessage.events[position - 1].roomId, data.msgtype, data.toJson())
                        itemView.context.startActivity<LocationActivity>(*intent)
                    }
                } else if (data is VideoMessage) {
                    itemView.refTitle.text = data.body
                    ImageLoaders.chatMsgLoader().loadChatPreviewImage(itemView.refImage.context, data.info.thumbnail_url, null, itemView.refImage)
                    // A missing duration is shown as zero.
                    itemView.refDescription.text = MediaMetaDataUtils.formatDuration(data.info.duration ?: 0)
                    itemView.container_rl.setOnClickListener {
                        val list = ArrayList(mMediaList.map { it.second })
                        ImageVideoViewerActivity.start(this@CombineForwardActivity, list, getIndex(data), null, null, false, true)
                    }
                } else if (data is FileMessage) {
                    itemView.refTitle.text = data.body
                    // A body without an extension falls back to an empty string for the icon
                    // lookup.
                    itemView.refImage.setImageResource(FileIcon.getFileIcon(data.body.getFileExt() ?: ""))
                    itemView.refDescription.text = formatFileSize(data.info?.size ?: 0L)
                    itemView.container_rl.setOnClickListener {
                        // Unlike the image and video payloads built in onCreate, this one passes
                        // no encrypted file info.
                        val extra = MediaViewerData(content = data.toJson(), msgType = data.msgtype, url = data.url, mimeType = data.getMimeType(), encryptedFileInfo = null, name = data.body, eventId = mMessage.events[position - 1].eventId)
                        val appConfig = ServiceFactory.getInstance().options.appConfig
                        val watermark = appConfig.watermark.watermark
                        itemView.context.startActivity<SecurityViewerActivity>("extra" to extra,
                                "roomid" to mMessage.events[position - 1].roomId,
                                "isSecurity" to data.hasFlag(2),
                                "isWaterMark" to watermark)
                    }
                } else if (data is AppletMessage) {
                    // Clears any listener a recycled holder may still carry from a URL, location,
                    // video or file row, since applet rows set none of their own.
                    itemView.container_rl.setOnClickListener(null)
                    itemView.refTitle.text = data.info.appTitle
                    itemView.refDescription.text = ""
                    val refImage = itemView.refImage
                    // Walks appInfo to payload.imgUrl; a null at any step gives an empty URL.
                    val uri = data.info.appInfo?.asJsonObject?.get("payload")?.asJsonObject
                        ?.get("imgUrl")
                        ?.asString ?: ""
                    Glide.with(refImage).load(uri).apply(ImageOptions.chatPreviewOptions).into(refImage)
                }
            }, isForViewType = { it.msgtype == "m.url" || it.msgtype == "m.location" || it.msgtype == "m.video" || it.msgtype == "m.file" || it.msgtype == "fc.applet" })
        }.also { mAdapter = it }
        // Events are mapped one at a time in list order, so the converted list and mMediaList keep
        // the order of mMessage.events. The result is delivered on the main thread and is bound to
        // the activity lifecycle.
        Observable.fromIterable(mMessage.events).subscribeOn(Schedulers.newThread()).map {
            JsonUtils.toMessage(it.content)
        }.doOnNext {
            if (it is VideoMessage) {
                mMediaList.add(it to (MediaViewerData(
                        content = it.toJson(),
                        msgType = it.msgtype,
                        url = it.url ?: "",
                        mimeType = it.getMimeType(),
                        encryptedFileInfo = it.file,
                        thumbnailUrl = it.info.thumbnail_url,
                        name = it.body)))
            } else if (it is ImageMessage) {
                mMediaList.add(it to (MediaViewerData(
                        content = it.toJson(),
                        msgType = it.msgtype,
                        url = it.url ?: "",
                        mimeType = it.getMimeType(),
                        encryptedFileInfo = it.file,
                        thumbnailUrl = it.info.thumbnailUrl,
                        name = it.body)))
            }
        }.toList().observeOn(AndroidSchedulers.mainThread()).bindToLifecycleSafely(this).subscribe({
            // Uses the first and last events' timestamps for the header; an empty events list
            // makes first() and last() throw here.
            it.add(0, TsMessage(mMessage.events.first().originServerTs, mMessage.events.last().originServerTs))
            mAdapter.setData(it)
        }, {
            Log.e("CombineForwardActivity", "fromIterable(mMessage.events)", it)
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_combine_forward, menu)
        val item = menu?.findItem(R.id.forward)
        // When the forward item has an action view, its clicks are throttled to one per second and
        // routed to onOptionsItemSelected. Otherwise the menu framework delivers the selection
        // directly.
        item?.actionView?.let { RxView.clicks(it) }?.bindToLifecycle(this)?.throttleFirst(1, TimeUnit.SECONDS)?.subscribe {
            onOptionsItemSelected(item)
        }
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            // Anchors the popup to the bottom of the root view.
            mPopupWindow.showAtLocation(activity_hook, Gravity.BOTTOM, 0, 0)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the header row: both timestamps are formatted as yyyy/MM/dd. Two timestamps on the
     * same calendar day give a single date, and different days give "first~last".
     */
    private class TsMessage(firstTs: Long, lastTs: Long)
        : Message() {
        init {
            msgtype = MSG_COMBINE_TS
            val df = SimpleDateFormat("yyyy/MM/dd", Locale.ROOT)
            val firstDate = df.format(Date(firstTs))
            val lastDate = df.format(Date(lastTs))

            body = if (firstDate == lastDate) {
                firstDate
            } else {
                "$firstDate~$lastDate"
            }
        }
    }
}
