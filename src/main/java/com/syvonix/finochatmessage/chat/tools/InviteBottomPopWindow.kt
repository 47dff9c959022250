/*
 * Slides up a bottom menu offering login, account-opening and signing invites, plus cancel. Each
 * invite button calls the matching send method on the host RoomActivity and then dismisses the
 * menu. For that reason the activity passed in must be a RoomActivity, or those buttons fail on
 * the cast. show() dims the activity window to half alpha, and the dismiss listener restores full
 * alpha whatever closed the menu.
 */
package com.syvonix.finochatmessage.chat.tools

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity

class InviteBottomPopWindow(activity: Activity) {
    private val mActivity: Activity = activity
    private lateinit var mInflater: LayoutInflater
    private lateinit var mMenuView: View
    private lateinit var mPopupWindow: PopupWindow

    init {
        mInflater = LayoutInflater.from(mActivity)
        mMenuView = mInflater.inflate(R.layout.layout_invite_bottom_popwindoew, null)
        // Lets a tap on the area above the button panel close the menu.
        mMenuView.setOnTouchListener { _, event -> onMenuViewTouch(event) }
        mMenuView.findViewById<Button>(R.id.btn_invite_login).setOnClickListener { onInviteLogin() }
        mMenuView.findViewById<Button>(R.id.btn_invite_open_account).setOnClickListener { onInviteOpenAccount() }
        mMenuView.findViewById<Button>(R.id.btn_invite_sign).setOnClickListener { onInviteSign() }
        mMenuView.findViewById<Button>(R.id.btn_invite_cancel).setOnClickListener { onInviteCancel() }

        // The full-width popup is created focusable, so it takes key and touch focus while
        // showing.
        mPopupWindow = PopupWindow(
            mMenuView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        //设置PopupWindow的弹出和消失效果
        mPopupWindow.animationStyle = R.style.invite_popwin_anim_style
        // Every way of closing the menu passes through here, so the dimming is always undone.
        mPopupWindow.setOnDismissListener {
            setBackgroundAlpha(1.0f)
        }
    }

    private fun onInviteCancel() {
        mPopupWindow.dismiss()
    }

    private fun onInviteLogin() {
        (mActivity as RoomActivity).sendInviteLoginMessage()
        mPopupWindow.dismiss()
    }

    private fun onInviteOpenAccount() {
        (mActivity as RoomActivity).sendInviteOpenAccount()
        mPopupWindow.dismiss()
    }

    private fun onInviteSign() {
        (mActivity as RoomActivity).sendSignMessage()
        mPopupWindow.dismiss()
    }

    /**
     * If the ll_invite panel's top is at 300px, releasing at y=120 dismisses and releasing at
     * y=400 does not. Returning true consumes every touch on the root view.
     */
    private fun onMenuViewTouch(event: MotionEvent): Boolean {
        val inviteView: LinearLayout = mMenuView.findViewById(R.id.ll_invite)
        val height = inviteView.top
        val y = event.y.toInt()
        if (event.action == MotionEvent.ACTION_UP) {
            if (y < height) {
                mPopupWindow.dismiss()
            }
        }
        return true
    }

    private fun setBackgroundAlpha(bgAlpha: Float) {
        // Changing alpha on the window attributes fades the whole activity window behind the
        // popup.
        val lp = mActivity.window.attributes
        lp.alpha = bgAlpha
        mActivity.window.attributes = lp
    }

    fun show() {
        // Anchors the popup to the first child of the activity's content frame, docked at the
        // bottom center.
        val rootview =
            (mActivity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        mPopupWindow.showAtLocation(rootview, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        setBackgroundAlpha(0.5f)
    }
}
