/*
 * Full-screen popup that collects an organisation name and a user name and sends them in an
 * authentication request. initView sets the window's size, backdrop and input filters, and
 * initListener wires the buttons and text watchers. Each keystroke updates orgName or userName and
 * recolours the submit button through isSubmitCanClick, which the commit handler also uses as its
 * gate. Commit starts the request and closes the popup at once, so the reply is only logged.
 * Callers open the popup with show().
 */
package com.syvonix.finochatmessage.chat.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.syvonix.finochat.model.account.AuthenticationUserInfo
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.utility.views.ClearableEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.gallarel.androidsdk.util.Log

class VerifyIndentidyDialog(activity: Activity)
    : PopupWindow(activity) {

    /**
     * Declared before the init block, so it is already inflated when initView and initListener
     * run. Moving it below init would leave it unset there.
     */
    var mPopView: View = LayoutInflater.from(activity).inflate(R.layout.identity_authentication_dialog, null)

    /**
     * These hold the latest text of the two fields and stay null until the first edit.
     */
    var orgName: String? = null
    var userName: String? = null

    init {
        initView(activity)
        initListener(activity)
    }

    private fun initListener(activity: Activity) {
        mPopView.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }
        mPopView.findViewById<Button>(R.id.button_commit).setOnClickListener {
            // Returns early unless both names are non-empty, which also keeps the !! on orgName
            // and userName below from throwing.
            if(!isSubmitCanClick(activity)){
                return@setOnClickListener
            }
            val sessionManager = ServiceFactory.getInstance().sessionManager
            // Falls back to an empty user id when there is no current session.
            val myUserId = sessionManager.currentSession?.myUserId ?: ""
            // The request is subscribed on the computation scheduler and observed on the main
            // thread. Only a 200 status is logged as success, and errors are logged with their
            // message.
            RetrofitUtil.apiService().authenticationRequest(AuthenticationUserInfo(myUserId, orgName!!, userName!!, 1, false)).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.code() == 200) {
                        Log.d("TextViewHolder", "认证成功。")
                    }
                }, { e ->
                    Log.e("TextViewHolder", "findStock:" + e.message)
                })
            // Runs straight after subscribing, so the popup closes before the reply arrives.
            dismiss()
        }
        mPopView.findViewById<ClearableEditText>(R.id.input_orgname_edit).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                orgName = s.toString()
                isSubmitCanClick(activity)
            }
        })
        mPopView.findViewById<ClearableEditText>(R.id.input_name_edit).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                userName = s.toString()
                isSubmitCanClick(activity)
            }
        })
        // Tapping the dimmed area around the content dismisses the popup.
        mPopView.setOnClickListener {
            dismiss()
        }
        // Swallow clicks on the content so they don't reach the outer view, which dismisses
        mPopView.findViewById<RelativeLayout>(R.id.rl_content).setOnClickListener {

        }
    }

    private fun initView(activity: Activity) {
        this.contentView = mPopView
        // Width and height match the display so the backdrop covers the whole screen.
        this.width = activity.resources.displayMetrics.widthPixels
        this.height = activity.resources.displayMetrics.heightPixels
        // Drops an inserted chunk only when it is exactly one space. Returning null keeps other
        // input as typed, so a pasted "a b" keeps its space.
        val spaceFilter = InputFilter { source, start, end, dest, dstart, dend ->
            when (source) {
                " " -> ""
                else -> null
            }
        }
        val filters = arrayOf(spaceFilter)
        mPopView.findViewById<ClearableEditText>(R.id.input_orgname_edit).filters = filters
        mPopView.findViewById<ClearableEditText>(R.id.input_name_edit).filters = filters
        // Focusable so the fields can take keyboard input, and outside touches also close the
        // popup.
        this.isFocusable = true
        this.setBackgroundDrawable(ColorDrawable(Color.parseColor("#8C000000")))
        this.isOutsideTouchable = true
    }

    private fun isSubmitCanClick(activity: Activity): Boolean {
        val canClick = !orgName.isNullOrEmpty() && !userName.isNullOrEmpty()
        // The background is reset on every call, including from the text watchers. The button is
        // never disabled, so the commit handler checks again before sending.
        mPopView.findViewById<Button>(R.id.button_commit).background = activity.resources.getDrawable(
            when(canClick){
                true -> R.drawable.shape_btn_sure_bg
                false -> R.drawable.shape_btn_cancel_bg
            })
        return canClick
    }

    fun show() {
        // Shows the popup centred with no offset.
        showAtLocation(mPopView, Gravity.CENTER, 0, 0)
    }
}
