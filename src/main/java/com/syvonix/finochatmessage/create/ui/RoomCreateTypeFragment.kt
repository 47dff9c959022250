/*
 * Lets the user choose between a normal and a secure room while creating a room, and set the
 * secure room's forward, favorite, screenshot-notice and watermark options. The fragment reads its
 * starting state from the host activity's view model's creationContent and writes each change back
 * through that view model. Views are wired in onActivityCreated, after onCreateView has inflated
 * the layout. selectRoomType keeps the selection marks and the permissions panel in step with the
 * chosen type.
 */
package com.syvonix.finochatmessage.create.ui

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.create.viewmodel.RoomCreateTypeViewModel
import com.syvonix.finochatmessage.R
import com.syvonix.utility.utils.attrColor

import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fc_fragment_room_create_type.*

import org.jetbrains.anko.startActivity

class RoomCreateTypeFragment : BaseFragment() {

    /**
     * Shared with the host activity, so the fragment must be hosted by RoomCreateTypeActivity or
     * the cast throws ClassCastException. NONE skips locking, so it is only read from the main
     * thread.
     */
    private val viewModel: RoomCreateTypeViewModel by lazy(LazyThreadSafetyMode.NONE) {
        (activity as RoomCreateTypeActivity).obtainViewModel()
    }

    private fun initTrySecureRoomTip() {
        val str = "现在是普通群，您可以试试更安全的保密群。了解更多。"
        val newStr = SecurityWallReplace.replace(str)
        val keyWord = "了解更多。"
        // Looked up in the replaced text so the link lands where the phrase ends up after
        // SecurityWallReplace.
        val startIndex: Int = newStr.indexOf(keyWord, ignoreCase = false)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                requireActivity().startActivity<AboutSecureRoomActivity>()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                // context!! throws if the span redraws after the fragment has detached.
                ds.color = context!!.attrColor(R.attr.TP_color_normal)
            }
        }
        val spanned = SpannableString(newStr)
        spanned.setSpan(
                clickableSpan,
                startIndex,
                startIndex + 5,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        tvTrySecureRoomTip.text = spanned
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tvTrySecureRoomTip.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initViews() {
        // 公开房间、密聊房间初始状态
        selectRoomType(!viewModel.creationContent.is_secret)

        // throttleFirst takes the first click and drops the rest for 2 seconds. bindToLifecycle
        // disposes the subscription with the fragment.
        RxView.clicks(rlNormalRoom)
                .throttleFirst(2, TimeUnit.SECONDS)
                .bindToLifecycle(this)
                .subscribe { selectRoomType(true) }


        RxView.clicks(rlSecureRoom)
                .throttleFirst(2, TimeUnit.SECONDS)
                .bindToLifecycle(this)
                .subscribe { selectRoomType(false) }

        tvSecureRoomTip.text = SecurityWallReplace.replace("保密群权限")
        rlSecureRoomTitle.text = SecurityWallReplace.replace("保密群")

        //允许转发
        sbForbidForward.setCheckedNoEvent(!viewModel.creationContent.enable_forward)
        // The switch means "forbid", so it is seeded with the inverse of enable_forward and writes
        // the inverse back. Checked means forwarding is off.
        sbForbidForward.setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableForward(!isChecked)
        }
        //允许收藏
        sbForbidCollect.setCheckedNoEvent(!viewModel.creationContent.enable_favorite)
        sbForbidCollect.setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableFavorite(!isChecked)
        }
        //显示截屏通知
        sbShowScreenShot.setCheckedNoEvent(viewModel.creationContent.enable_snapshot)
        // Unlike the two forbid switches, screenshot and watermark map straight to their flags.
        sbShowScreenShot.setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableSnapshot(isChecked)
        }
        //房间水印
        sbRoomWatermark.setCheckedNoEvent(viewModel.creationContent.enable_watermark)
        sbRoomWatermark.setOnCheckedChangeListener { _, isChecked ->
            viewModel.enableWatermark(isChecked)
        }

        initTrySecureRoomTip()
    }

    /**
     * 选择房间类型，普通房间还是保密聊房间
     * [isNormalRoom] = true：选择普通房间；[isNormalRoom] = false：选择保密群房间
     */
    private fun selectRoomType(isNormalRoom: Boolean) {
        if (isNormalRoom) {
            ivNormalSelected.visibility = View.VISIBLE
            ivSecureSelected.visibility = View.GONE
            llSecureRoomPermissions.visibility = View.GONE
            tvTrySecureRoomTip.visibility = View.GONE
        } else {
            ivNormalSelected.visibility = View.GONE
            ivSecureSelected.visibility = View.VISIBLE
            llSecureRoomPermissions.visibility = View.VISIBLE
            tvTrySecureRoomTip.visibility = View.GONE
            sbForbidForward.isEnabled = false
            sbForbidCollect.isEnabled = false
            sbShowScreenShot.isEnabled = false
            sbRoomWatermark.isEnabled = false
        }
        // The view model records the choice after the visible state has been set.
        viewModel.selectRoomType(isNormalRoom)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Skips setup when the fragment has no activity, since the view model comes from it.
        activity ?: return
        initViews()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
                R.layout.fc_fragment_room_create_type,
                container,
                false
        )
        return view
    }

    companion object {
        fun newInstance() = RoomCreateTypeFragment()
    }
}
