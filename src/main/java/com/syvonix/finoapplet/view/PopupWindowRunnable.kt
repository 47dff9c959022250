/*
 * Shows a contact card popup over the fragment with name, phone, presence, organization and
 * avatar. Its buttons call the number or open a chat room with a prefilled message. The popup's
 * height depends on whether a phone number is present, and the activity window is dimmed while it
 * is open. One click listener serves both buttons, and the dismiss listener restores the window's
 * opacity on each dismissal.
 */
package com.syvonix.finoapplet.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syvonix.finoapplet.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.KtAppUtils
import com.syvonix.finochat.utils.Log

/**
 * All work happens in run, which builds views and a PopupWindow, so it has to run on the main
 * thread while the fragment is attached; context and activity are dereferenced with !!.
 */
class PopupWindowRunnable(private val fragment: WebAppsFragment, private val name: String?, private val phoneNumber: String?, private val userId: String, private val roomId: String?, private val message: String?) : Runnable {
    override fun run() {
        val popLayout = LayoutInflater.from(fragment.context!!).inflate(R.layout.fino_applet_dialog, null)

        val showName = popLayout.findViewById<TextView>(R.id.show_name)
        showName.text = name
        val phone_number = popLayout.findViewById<TextView>(R.id.phone_number)
        phone_number.text = phoneNumber

        // This is true when phoneNumber is null or blank, and then the number and both phone
        // controls are removed from the layout.
        if (phoneNumber?.isBlank() != false) {
            popLayout.findViewById<View>(R.id.phone_number).visibility = View.GONE
            popLayout.findViewById<View>(R.id.take_phone).visibility = View.GONE
            popLayout.findViewById<View>(R.id.phone_contact).visibility = View.GONE
        }

        // A blank userId skips presence and organization, so those views keep their layout
        // defaults.
        if (!userId.isBlank()) {
            val session = ServiceFactory.getInstance().sessionManager.currentSession
            // This throws if no session is current.
            val dataHandler = session!!.dataHandler
            val contact = dataHandler.store.getUser(userId)
            // An unknown user leaves the presence badge untouched, and an offline user's badge
            // also gets half alpha.
            if (contact != null) {
                if (contact.isActive) {
                    val onlineView = popLayout.findViewById<TextView>(R.id.is_online)
                    onlineView.background = fragment.context!!.resources.getDrawable(R.drawable.online_shape)
                } else {
                    val offlineView = popLayout.findViewById<TextView>(R.id.is_online)
                    offlineView.background = fragment.context!!.resources.getDrawable(R.drawable.offline_shape)
                    offlineView.alpha = 0.5f
                }
            }

            val showQmessages = popLayout.findViewById<TextView>(R.id.show_qmessages)
            // Every "@" is stripped from the organization name, so "@team" becomes "team".
            showQmessages.text = AppUtils.getOrganizationName(userId).replace("@","")
        }

        val iv_avatar = popLayout.findViewById<ImageView>(R.id.head_portrait)

        ImageLoaders.userAvatarLoader().loadByUserId(fragment.context, userId, iv_avatar)

        val newWindow: PopupWindow
        // Only a non-null, non-blank number gets the taller window. With widthPixels 1080 the
        // popup is 972 x 626 (1080 × .58 = 626.4, truncated); otherwise it is 972 x 388.
        if (phoneNumber?.isBlank() == false) {
            newWindow = PopupWindow(popLayout, (fragment.activity!!.resources.displayMetrics.widthPixels * .9).toInt(), (fragment.activity!!.resources.displayMetrics.widthPixels * .58).toInt())

        }else {
            newWindow = PopupWindow(popLayout, (fragment.activity!!.resources.displayMetrics.widthPixels * .9).toInt(), (fragment.activity!!.resources.displayMetrics.widthPixels * .36).toInt())
        }

        val onClickListener = View.OnClickListener { v ->
            if (v?.id == R.id.take_phone) {
                // Without CALL_PHONE the permission is requested with request code 1 and the popup
                // stays open, so the user has to tap again after granting it.
                if (fragment.context != null && ContextCompat.checkSelfPermission(fragment.context!!, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:" + phoneNumber)
                    fragment.startActivity(intent)
                    newWindow.dismiss()
                } else {
                    ActivityCompat.requestPermissions(fragment.activity!!, arrayOf(Manifest.permission.CALL_PHONE), 1)
                }
            } else if (v?.id == R.id.send_qmessage) {
                // With no room id the tap does nothing and the popup stays open.
                if (roomId.isNullOrBlank()) {
                    return@OnClickListener
                }

                ServiceFactory.getInstance().chatUIManager.startRoomChatOnSessionInitWithMessage(fragment.context, roomId, message);
                newWindow.dismiss()
                // dismiss above has already run the dismiss listener, which set alpha 1, so this
                // line leaves the window at 0.99.
                KtAppUtils.changeWindowAlpha(0.99.toFloat(), fragment.activity!!)
            }
        }

        popLayout.findViewById<ImageButton>(R.id.take_phone).setOnClickListener(onClickListener)
        popLayout.findViewById<ImageButton>(R.id.send_qmessage).setOnClickListener(onClickListener)

        //设置背景色
        KtAppUtils.changeWindowAlpha(0.5f, fragment.activity!!)
        //设置弹出窗体可获取焦点
        newWindow.isFocusable = true
        //设置背景功能
        newWindow.setBackgroundDrawable(ColorDrawable())
        //响应触屏
        newWindow.isOutsideTouchable = true

        // The popup is anchored at the bottom of the window and raised 300 px above the bottom
        // edge.
        newWindow.showAtLocation(popLayout, Gravity.BOTTOM, 0, 300)

        // The listener is registered after showing and fires on any dismissal (call, send or an
        // outside touch), undoing the 0.5 dim.
        newWindow.setOnDismissListener {
            Log.d("room", "onTouchEventxx")
            KtAppUtils.changeWindowAlpha(1f, fragment.activity!!)
        }
    }
}
