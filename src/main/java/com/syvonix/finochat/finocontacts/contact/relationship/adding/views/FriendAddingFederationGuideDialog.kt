/*
 * Shows a full-screen, transparent two-step guide over the federation search screen. checkShow
 * opens it only while a per-user preference flag is set. The first tap on the content swaps the
 * filter hint for the search hint. The second tap dismisses the guide and clears the flag, so it
 * is not shown again for that user.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.guide.GuidePreference
import com.syvonix.finochat.services.ServiceFactory

import kotlinx.android.synthetic.main.dialog_friend_adding_federation_guide.*

class FriendAddingFederationGuideDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_friend_adding_federation_guide)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // First tap moves the guide to the search step, the second one closes it for good
        content.setOnClickListener {
            // The search image being visible marks the second step. Any other visibility counts as
            // the first step.
            if (ivSearch.visibility != View.VISIBLE) {
                ivFilter.visibility = View.GONE
                ivSearch.visibility = View.VISIBLE
                arrowLeft.visibility = View.GONE
                arrowTop.visibility = View.VISIBLE
                text.setText("输入外部联系人信息")
                btn.setText("完成")
            } else {
                dismiss()
                // The flag is keyed by the current user's id. currentSession!! throws if no
                // session exists.
                GuidePreference.get(context, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                        .showExternalContactGuide = false
            }
        }
    }

    companion object {
        /**
         * This is called from the activity's onCreate. It reads the same per-user flag that the
         * second tap clears.
         */
        fun checkShow(context: Context) {
            if (GuidePreference.get(context, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                            .showExternalContactGuide) {
                FriendAddingFederationGuideDialog(context).show()
            }
        }
    }
}
