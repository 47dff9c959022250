/*
 * Drives the screen for setting up a new chat room. It shows the chosen members, room type and
 * option switches, and feeds them to the view model obtained from the hosting activity. Pressing
 * finish calls createRoom on the view model. A true createSucceed then pushes the switch values
 * through updateRoomProperty, and a true updateTopicSucceed returns the new room id to the caller
 * and closes the activity. Member and room-type picking run as separate screens whose results come
 * back through onActivityResult or the members LiveData.
 */
package com.syvonix.finochatmessage.create.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.Utils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.create.bean.CreationContent
import com.syvonix.finochatmessage.create.viewmodel.RoomCreateSettingViewModel
import com.syvonix.finochatmessage.create.viewmodel.RoomCreateTypeViewModel
import com.syvonix.finochatmessage.detail.view.RoomEncryptionIntroductionActivity
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.views.LoadingDialog
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fc_fragment_room_create_setting.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivity

class RoomCreateSettingFragment : BaseFragment() {

    /**
     * Casts the host, so this fragment only works inside RoomCreateSettingActivity; any other host
     * throws ClassCastException on first access.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        (activity as RoomCreateSettingActivity).obtainViewModel()
    }


    private val mAdapter by lazy(LazyThreadSafetyMode.NONE) {
        RoomDetailAvatarsAdapter(activity, 38)
    }

    /**
     * LazyThreadSafetyMode.NONE skips synchronization, which holds because it is only touched from
     * UI callbacks; activity!! means the first show must happen while attached.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(activity!!, getString(R.string.fc_is_loading))
    }

    /**
     * When the launching intent sets this flag, the add and remove member buttons close the
     * activity instead of opening the member picker.
     */
    private val finishIt by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getBooleanExtra("FINISH_WHEN_ADD_REMOVE", false) ?: false
    }

    private var mAvatarDispose: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fc_fragment_room_create_setting, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mAvatarDispose?.dispose()
    }

    /**
     * Each resume disposes the previous avatar load before starting a new one from the adapter's
     * current members, so only one load writes into room_avatar. If the context is gone it returns
     * after disposing, leaving no load running.
     */
    override fun onResume() {
        super.onResume()
        mAvatarDispose?.dispose()
        mAvatarDispose = ImageLoaders.roomAvatarLoader().loadByUserIds(
            context ?: return,
            mAdapter.members,
            room_avatar
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        observe()
    }

    private fun createRoom() {
        activity?.run {
            viewModel.createRoom(this as BaseActivity, etRoomName.text.toString(), sbEncryption.isChecked)
        }
    }

    private fun gotoSelectMemberPage() {
        // The current members are passed as both selector arguments. If the router finds no
        // SelectorService, the safe call does nothing.
        ARouter.getInstance().navigation(SelectorService::class.java)?.selectForResult(
            activity!!,
            mAdapter.members, mAdapter.members,
            REQ_CODE_ADD_MEMBER
        )
    }

    private fun gotoSelectRoomTypePage() {
        RoomCreateTypeActivity.startForResult(
            this,
            REQ_CODE_ROOM_TYPE,
            viewModel.creationContent,
            viewModel.userId
        )
    }



    @SuppressLint("CheckResult")
    private fun initViews() {
        val ll = LinearLayoutManager(activity)
        ll.orientation = LinearLayoutManager.HORIZONTAL
        rvAvatars.layoutManager = ll
        rvAvatars.adapter = mAdapter
        // The screen starts as a normal room until a room-type result says otherwise.
        setRoomType(normalType = true)

        etRoomName.filters = arrayOf(Utils.getLengthFilter(16), Utils.getNewlineFilter())

        // When secure chat is disabled, the row is disabled and no click stream is attached, so
        // the room-type page cannot be opened.
        if (viewModel.isSecurityChatDisable()) {
            tvSecureRoomTip.visibility = View.GONE
            ivRoomTypeTip.visibility = View.GONE
            rlRoomType.isEnabled = false
        } else {
            tvSecureRoomTip.visibility = View.GONE
            ivRoomTypeTip.visibility = View.VISIBLE
            RxView.clicks(rlRoomType).bindToLifecycle(this).throttleFirst(2, TimeUnit.SECONDS)
                .subscribe { gotoSelectRoomTypePage() }
        }

        // The 10-second throttle drops repeated taps, so a double tap cannot start two creations
        // while the first request is in flight.
        RxView.clicks(btnFinishCreate).bindToLifecycle(this)
            .throttleFirst(10, TimeUnit.SECONDS)
            .subscribe { createRoom() }

        RxView.clicks(ivAddMember).bindToLifecycle(this)
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                if (finishIt) {
                    activity?.finish()
                } else {
                    gotoSelectMemberPage()
                }
            }
        RxView.clicks(ivRemoveMember).bindToLifecycle(this)
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                if (finishIt) {
                    activity?.finish()
                } else {
                    gotoSelectMemberPage()
                }
            }

        // Room.
        RxView.clicks(ivWhatIsEncryption).bindToLifecycle(this)
            .throttleFirst(2, TimeUnit.SECONDS)
            .subscribe {
                startActivity<RoomEncryptionIntroductionActivity>()
            }

        // Requests the flag that the encryptFlag observer in observe reacts to.
        viewModel.loadEncryptFlag()
    }

    private fun observe() {
        viewModel.members.observe {
            mAdapter.setAll(it)
            tvMemberNum.text = getString(R.string.fc_people_num, it.size)
        }
        // Creation and property update are chained: the room properties are only sent after the
        // room exists.
        viewModel.createSucceed.observe {
            if (it) {
                updateRoomProperty()
            } else {
                Toast.makeText(requireActivity(), R.string.fc_create_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        viewModel.updateTopicSucceed.observe {
            if (it) {
                activity?.run {
                    // If the view model holds no created room, the result carries an empty id.
                    val roomId = viewModel.createdRoom?.roomId ?: ""
                    setResult(Activity.RESULT_OK, Intent().putExtra("ROOM_ID", roomId))
                    finish()
                }
            } else {
                Toast.makeText(requireActivity(), R.string.fc_create_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        viewModel.isLoading.observe {
            if (it) {
                loadingDialog.show()
            } else {
                loadingDialog.dismiss()
            }
        }

        // Every emission hides the encryption row and resets the switch to enabled and unchecked.
        // The listener is attached after the reset, so the reset itself opens no dialog.
        viewModel.encryptFlag.observe { encryptFlag ->


            rlEncryption.visibility = View.GONE

            sbEncryption.apply {
                isEnabled = true
                setChecked(false)
                setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        AlertDialog.Builder(context).run {
                            setTitle(getString(R.string.fc_attention))
                            setMessage(R.string.export_encrypted_key)
                            setPositiveButton(R.string.fc_yes) { _, _ -> }
                            setNegativeButton(getString(R.string.channel))
                            { _, _ -> sbEncryption.setChecked(false) }
                            setCancelable(false)
                            create()
                        }.show()
                    }
                }
            }
        }
    }

    private fun setRoomType(normalType: Boolean) {
        if (normalType) {
            tvRoomType.text = getString(R.string.fc_room_type_normal)
            tvSecret.visibility = View.GONE
        } else {
            // Secret-room labels go through SecurityWallReplace like the tip text. The tip is
            // refreshed to match the chosen type.
            tvRoomType.text = SecurityWallReplace.replace("保密群")
            tvSecret.visibility = View.VISIBLE
            tvSecret.text = SecurityWallReplace.replace("保密")
        }
        updateSecureRoomTip(normalType)
    }

    private fun updateRoomProperty() {

        // The switch values are read at this moment, after creation succeeded, not when the user
        // toggled them.
        viewModel.updateRoomProperty(
            sbOnlyOwnerCanAddMember.isChecked,
            sbAllMembersForbidSpeak.isChecked,
            sbHistoryMessageVisibility.isChecked,
            sbEncryption.isChecked

        )
    }

    private fun updateSecureRoomTip(normalType: Boolean) {
        val tip = if (normalType) {
            SecurityWallReplace.replace("现在是普通群，您可以试试更安全的保密群。了解更多。")
        } else {
            SecurityWallReplace.replace("已选择保密群。了解更多。")
        }
        // The replaced tip must still contain this substring, because the span range is built from
        // its index.
        val detailIndex = tip.indexOf("了解更多。")
        val ss = SpannableString(tip)
        // The clickable part covers the five characters of "了解更多。"
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                requireActivity().startActivity<AboutSecureRoomActivity>()
            }

            // Drops the default link underline and colors the link with the theme's
            // TP_color_normal attribute, which needs an attached context.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = context!!.attrColor(R.attr.TP_color_normal)
            }
        }, detailIndex, detailIndex + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tvSecureRoomTip.text = ss
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        tvSecureRoomTip.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results are handled, and only the room-type request here.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQ_CODE_ROOM_TYPE -> {
                    // A RESULT_OK for the room-type request must carry the extra, because the cast
                    // throws on null. Example: is_secret = true gives setRoomType(false), showing
                    // the secret labels, and the content is stored for the next createRoom.
                    val creationContent =
                        data?.getParcelableExtra<CreationContent>(RoomCreateTypeViewModel.EXTRA_CREATION_CONTENT) as CreationContent
                    setRoomType(normalType = !creationContent.is_secret)
                    viewModel.creationContent = creationContent
                }
            }
        }
    }

    companion object {
        fun newInstance(): RoomCreateSettingFragment {
            return RoomCreateSettingFragment()
        }

        /**
         * Distinct from REQ_CODE_ROOM_TYPE (1), so onActivityResult can tell the two requests
         * apart. It is public, unlike the room-type code.
         */
        const val REQ_CODE_ADD_MEMBER = 256
        private const val REQ_CODE_ROOM_TYPE = 1
    }
}
