/*
 * Shows the home-screen guide once per user as a full-screen dialog with three formatted tips and
 * a close icon. `checkShow` opens the dialog only while the current user's `showHomeGuide` flag is
 * true, and `onStart` sets that flag to false. Both read the user id from the current session, so
 * they require a logged-in session.
 */
package com.syvonix.finochat.repository.guide

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

class HomeGuideDialog(context: Context) : Dialog(context) {

    companion object {

        fun checkShow(context: Context) {
            // The non-null assertion throws if no session is current, so call this only after
            // login.
            if (GuidePreference.get(context, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId).showHomeGuide) {
                HomeGuideDialog(context).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_home_guide)
        // A transparent window background lets the layout draw its own backdrop instead of the
        // default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The tip strings contain markup, which `fromHtml` turns into styled text.
        findViewById<TextView>(R.id.tip1).text = Html.fromHtml(context.getString(R.string.guide_tip1))
        findViewById<TextView>(R.id.tip2).text = Html.fromHtml(context.getString(R.string.guide_tip2))
        findViewById<TextView>(R.id.tip3).text = Html.fromHtml(context.getString(R.string.guide_tip3))
        findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Clearing the flag here, not in the close handler, marks the guide as seen as soon as it
        // appears, even if it is dismissed with Back.
        GuidePreference.get(context, ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId).showHomeGuide = false
    }
}
