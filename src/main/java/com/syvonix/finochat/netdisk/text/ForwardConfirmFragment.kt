/*
 * Shows a dialog that previews what is about to be forwarded and lists the rooms it will go to,
 * then hands everything to ForwardService when the user confirms. start stores a mode and a
 * parcelable payload in the fragment arguments. onViewCreated reads them and turns the payload's
 * contact and room ids into room summaries. It then builds, in order, the content preview, the
 * horizontal avatar strip and the flow layout of room tags. That single summary list feeds the
 * adapter, the title count, the tag adapter and the confirm handler, while click listeners switch
 * the visible panel among messagePanel, textPanel and roomsPanel.
 */
package com.syvonix.finochat.netdisk.text

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.model.db.FriendDao
import com.syvonix.finochat.model.forward.BaseForwardModel
import com.syvonix.finochat.model.forward.ForwardContent
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.modules.base.BaseDialogFragment
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.repository.matrix.isTextMessage
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.hideSoftInput
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.view.RxView
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.finocontacts_dialog_forward.*

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.data.RoomSummary
import org.gallarel.androidsdk.rest.model.message.Message

class ForwardConfirmFragment : BaseDialogFragment() {
    companion object {
        private const val TAG = "ForwardConfirmFragment"

        const val FORWARD_MODE_SINGLE = 0
        const val FORWARD_MODE_MULTI = 1

        private const val PAYLOAD = "PAYLOAD"
        private const val FORWARD_MODE = "FORWARD_MODE"

        /**
         * Passes the mode and payload through arguments, so the payload must be Parcelable; the
         * arguments stay with the fragment when the FragmentManager recreates it.
         */
        fun start(forwardMode: Int, manager: FragmentManager, payload: BaseForwardModel) {
            val bundle = Bundle().apply {
                putInt(FORWARD_MODE, forwardMode)
                putParcelable(PAYLOAD, payload)
            }
            val fragment = ForwardConfirmFragment().apply {
                arguments = bundle
            }

            fragment.show(manager, TAG)
        }
    }

    private lateinit var mSummariesList: ArrayList<RoomSummary>
    private lateinit var mAdapter: ForwardAvatarAdapter

    /**
     * Read lazily from the arguments, so it is null if the fragment was not built through start;
     * inflatePreviewContainer reads the same argument again on its own.
     */
    private val payload: BaseForwardModel? by lazy { arguments?.getParcelable<BaseForwardModel>(PAYLOAD) }

    /**
     * Resolved when the fragment object is constructed, so a current session must already exist;
     * the !! throws if it does not.
     */
    private val mSession = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!
    private val mStore by lazy { mSession.dataHandler.store }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the init calls and the confirm handler, because they all read this
        // lateinit list, and reading it earlier throws.
        mSummariesList = getAllSummaries()

        inflatePreviewContainer()
        initRecyclerView()
        initRoomsPreview()

        btnCancel.setOnClickListener {
            dismiss()
        }

        // throttleFirst lets the first click through and drops further clicks for two seconds, so
        // a quick double tap does not send twice.
        RxView.clicks(btnConfirm)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .subscribe {
                    if (mSummariesList.isEmpty()) {
                        Toast.makeText(requireActivity(), "请选择会话房间", Toast.LENGTH_SHORT).show()
                    } else {
                        // Passes the typed leave-message text along with the rooms, then hides the
                        // keyboard and finishes the host activity with RESULT_OK.
                        ForwardService(activity, payload, mSummariesList, leavedMessage.text.toString()).send()
                        hideSoftInput(leavedMessage, activity)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
    }

    /**
     * Collects into a HashSet, so equal summaries reached both through a contact and through the
     * room list are kept once. The returned order follows the set's iteration, not the payload's.
     * A destination other than the three strings gives an empty list, and confirm then only shows
     * a toast.
     */
    private fun getAllSummaries(): ArrayList<RoomSummary> {
        val list = ArrayList<RoomSummary>()
        val destination = payload?.destination ?: return list

        val set = HashSet<RoomSummary>()
        when (destination) {
            "Contacts" -> {
                userIdsToSummaries(set)
            }
            "Room" -> {
                roomIdsToSummaries(set)
            }
            "MIXED" -> {
                userIdsToSummaries(set)
                roomIdsToSummaries(set)
            }
        }
        list.addAll(set)
        return list
    }

    /**
     * Maps each room id straight to the store's summary for that room.
     */
    private fun roomIdsToSummaries(set: HashSet<RoomSummary>) {
        payload?.roomsList?.asSequence()?.map {
            mStore.getSummary(it)
        }?.toCollection(set)
    }

    /**
     * Looks up each contact id in the local friend table by ToFcid; unique() expects at most one
     * row, and that row's roomId selects the summary.
     */
    private fun userIdsToSummaries(set: HashSet<RoomSummary>) {
        payload?.contactsList?.asSequence()?.map {
            DbService.daoSession.friendDao.queryBuilder().where(FriendDao.Properties.ToFcid.eq(it)).unique()
        }?.map {
            mStore.getSummary(it.roomId)
        }?.toCollection(set)
    }

    /**
     * Sets the dialog to 90% of the display width, e.g. 1080 px becomes 972 px; -2 is WRAP_CONTENT
     * for the height.
     */
    override fun onStart() {
        super.onStart()
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        dialog?.window?.setLayout((displayMetrics.widthPixels * 0.9).toInt(), -2)
    }

    /**
     * The title feature is requested and the window background made transparent before inflating,
     * so only the inflated layout is drawn without the default dialog frame.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return inflater.inflate(R.layout.finocontacts_dialog_forward, container, false)
    }

    private fun inflatePreviewContainer() {

        val payload = arguments?.getParcelable<BaseForwardModel>(PAYLOAD)

        // ForwardContent carries a JSON string and ForwardText carries plain text; any other
        // payload only shows a toast and leaves the container empty.
        when (payload) {
            is ForwardContent -> {
                val jObject: JsonObject = gson.fromJson(payload.content, JsonObject::class.java)
                // Accepts either a whole event with a nested "content" object or a bare content
                // object; both reach inflateByMsgType as content.
                val messageSource = if (jObject.has("content"))
                    jObject.getAsJsonObject("content")
                else jObject
                inflateByMsgType(messageSource)
            }
            is ForwardText -> {
                layoutInflater.inflate(R.layout.finocontacts_view_forward_text, viewContainer, true).findViewById<TextView>(R.id.text).apply {
                    text = payload.text
                }
            }
            else -> {
                Toast.makeText(requireActivity(), "未知类型", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun inflateByMsgType(messageSource: JsonElement) {
        inflateOthers(messageSource)
    }

    private fun inflateOthers(messageSource: JsonElement) {
        val message = gson.fromJson<Message>(messageSource, Message::class.java)
        // Maps msgtype values to localized labels; any other value, including null, falls back to
        // a generic label.
        val msgType = when (message.msgtype) {
            "m.file" -> getString(R.string.file)
            "m.text" -> getString(R.string.fc_text)
            "m.audio" -> getString(R.string.audio)
            "m.video" -> getString(R.string.message_type_video)
            "m.url" -> getString(R.string.link)
            "m.location" -> getString(R.string.finosdkcommon_location)
            else -> "消息"
        }
        // Defaults to an empty string so the formatted preview never contains the word null.
        val preview = message.dsbody() ?: ""

        val messageContainer =
                layoutInflater.inflate(R.layout.finocontacts_view_forward_text, viewContainer, true)
        val messageBody = getString(R.string.finocontacts_forward_message_preview_multi_type)

        // Fills the resource's two placeholders with the label, then the body, e.g. the text label
        // followed by "hello".
        val joinedMsg = String.format(messageBody, msgType, preview)

        messageContainer.findViewById<TextView>(R.id.text).text = joinedMsg


        // Only text messages get the arrow and the panel switching: tapping the preview shows
        // textPanel with the full text, and textIcon switches back to messagePanel.
        if (message.isTextMessage()) {
            textPreview.text = joinedMsg

            messageContainer.findViewById<ImageView>(R.id.arrow).apply {
                visibility = View.VISIBLE
            }

            textIcon.setOnClickListener {
                messagePanel.visibility = View.VISIBLE
                textPanel.visibility = View.GONE
            }

            messageContainer.setOnClickListener {
                messagePanel.visibility = View.GONE
                textPanel.visibility = View.VISIBLE
            }
        }
    }

    private fun initRecyclerView() {
        mAdapter = ForwardAvatarAdapter(context!!)
        previewList.run {
            layoutManager = LinearLayoutManager(this@ForwardConfirmFragment.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            adapter = mAdapter

            // Consumes ACTION_UP and opens roomsPanel only when at least one room was resolved;
            // all other events return false, so they are not consumed here.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    if (!mSummariesList.isEmpty()) {
                        messagePanel.visibility = View.GONE
                        roomsPanel.visibility = View.VISIBLE
                    }

                    true
                } else {
                    false
                }
            }
        }

        mAdapter.setData(mSummariesList)

        initTitle(mSummariesList.size)

        // Shows the arrow for two or more rooms, e.g. one room hides it.
        arrow.visibility = if (mSummariesList.size >= 2) View.VISIBLE else View.GONE
    }

    private fun initTitle(size: Int) {
        // A missing mode defaults to 0, which is FORWARD_MODE_SINGLE; multi mode puts the count in
        // parentheses, e.g. "(3)".
        val forwardMode = arguments?.getInt(FORWARD_MODE) ?: 0
        title.text = if (forwardMode == FORWARD_MODE_SINGLE) {
            getString(R.string.finocontacts_send_to_single)
        } else {
            String.format(getString(R.string.finocontacts_send_to_multiple), "(${size})")
        }
    }

    private fun initRoomsPreview() {
        // Returns before any tags are built when either view is absent from the layout.
        if (backIcon == null || flowLayout == null) return
        // One LayoutParams object with 5dp right and bottom margins is shared by every tag view.
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 0, requireActivity().dip(5), requireActivity().dip(5))
        // Uses the same summary list; each tag looks up the room by its summary's id and loads
        // that room's avatar and display name.
        flowLayout.adapter = object : TagAdapter<RoomSummary>(mSummariesList) {
            override fun getView(parent: FlowLayout?, position: Int, roomSummary: RoomSummary): View {
                val session = mSession
                val room = mStore.getRoom(roomSummary.roomId)
                val view = layoutInflater.inflate(R.layout.finocontacts_item_forward_room_info_preview, parent, false)
                val imageView = view.findViewById<ImageView>(R.id.avatar)

                ImageLoaders.roomAvatarLoader().load(context!!, session, room, null, imageView, true)

                view.findViewById<TextView>(R.id.name).text = RoomUtils.getRoomDisplayName(context, mSession, room)

                view.layoutParams = lp

                return view
            }
        }
        // Returns from the room list to the message preview.
        backIcon.setOnClickListener {
            messagePanel.visibility = View.VISIBLE
            roomsPanel.visibility = View.GONE
        }
    }
}
