/*
 * Login reads the account and the secret from the form, checks that neither is empty, shows the
 * loading dialog and passes a lambda to KtAppUtils.checkUrlAndLogin. That lambda picks the
 * password or the SMS call on the account manager. Both calls report to one shared callback, which
 * dismisses the dialog and then either moves on and finishes, or shows the error code and text.
 * The smsMode flag ties the field visibility, the choice of secret field, the empty-field messages
 * and the login call together. The code button's countdown asks for the SMS code when it is
 * kicked.
 */
package com.syvonix.finochatapp.modules.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.syvonix.finochat.components.content.androidId
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoCallBack
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.KtAppUtils
import com.syvonix.finochat.widget.TimingTextView
import com.syvonix.finochatapp.R
import com.syvonix.utility.views.LoadingDialog

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io

import kotlinx.android.synthetic.main.activity_login.*

/**
 * Signs in with account and password, or with phone number and SMS code, on the main server or,
 * when it is down, the backup (KtAppUtils.checkUrlAndLogin); a successful login goes through the
 * real-name check to Home, and every error the account manager reports is shown.
 */
class LoginActivity : BaseActivity() {

    // Only setSmsMode changes this, so the flag and the visible secret field always match.
    private var smsMode = false

    // Lazy because the dialog needs the activity's context and resources, which are not ready
    // while the properties are initialised; it is built on the first show.
    private val loading by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(this, getString(R.string.logging_in)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tv_switch_login_mode.setOnClickListener { setSmsMode(!smsMode) }
        tv_get_sms_code.onTimingListener = object : TimingTextView.OnTimingListener {
            override fun onKick(fromUser: Boolean) {
                requestSmsCode()
            }

            // count grows on each tick, so the label counts down to zero as COUNT minus count.
            override fun onTick(count: Long) {
                tv_get_sms_code.text = "${TimingTextView.COUNT - count}s"
            }

            override fun onComplete() {
                tv_get_sms_code.setText(R.string.get_verification_code)
            }
        }
        btn_login.setOnClickListener { login() }
    }

    private fun setSmsMode(sms: Boolean) {
        smsMode = sms
        et_password.visibility = if (sms) View.GONE else View.VISIBLE
        ll_sms_code.visibility = if (sms) View.VISIBLE else View.GONE
        tv_switch_login_mode.setText(if (sms) R.string.login_with_password else R.string.login_with_sms)
    }

    @SuppressLint("CheckResult")
    private fun requestSmsCode() {
        val phone = et_account.text.toString().trim()
        // The countdown has already started when onKick runs, so an empty phone stops it and
        // restores the label; no request is sent and the user can try again at once.
        if (phone.isEmpty()) {
            tv_get_sms_code.stop()
            tv_get_sms_code.setText(R.string.get_verification_code)
            toast(getString(R.string.login_empty_phone))
            return
        }
        // The network call runs on the io scheduler and the toast on the main thread; an
        // unsuccessful response and a thrown error both give the same "failed" toast.
        RetrofitUtil.apiService().getLoginSms(phone)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                toast(getString(if (it.isSuccessful) R.string.verification_code_sent_successfully
                else R.string.verification_code_sent_failed))
            }, {
                toast(getString(R.string.verification_code_sent_failed))
            })
    }

    private fun login() {
        val account = et_account.text.toString().trim()
        // Only the account is trimmed; the password or code is taken exactly as typed.
        val secret = (if (smsMode) et_sms_code else et_password).text.toString()
        // The account is checked first, so when both fields are empty only the account message
        // shows.
        when {
            account.isEmpty() ->
                toast(getString(if (smsMode) R.string.login_empty_phone else R.string.login_empty_account))
            secret.isEmpty() ->
                toast(getString(if (smsMode) R.string.login_empty_sms_code else R.string.login_empty_password))
            else -> {
                // The dialog is shown before the server check; the callback dismisses it on
                // success and on error, and checkUrlAndLogin also receives it.
                loading.show()
                val accountManager = ServiceFactory.getInstance().accountManager
                KtAppUtils.checkUrlAndLogin(this, {
                    // smsMode is read when checkUrlAndLogin runs the lambda, not when the button
                    // is tapped.
                    if (smsMode) {
                        accountManager.loginWithSms(account, secret, "", null, null, callback)
                    } else {
                        accountManager.login(account, secret, callback)
                    }
                }, loading)
            }
        }
    }

    // Initialised when the activity is constructed, so it already exists before any click reaches
    // login(); both login paths share it.
    private val callback = object : FinoCallBack<Any?> {
        override fun onSuccess(data: Any?) {
            // The dialog, the navigation and the toast all run on the main thread, whichever
            // thread the callback arrives on.
            runOnUiThread {
                loading.dismiss()
                SplashActivity.realNameVerification(true, this@LoginActivity, androidId())
                // finish removes the login screen, so Back does not return to it after a
                // successful login.
                finish()
            }
        }

        override fun onError(code: Int, error: String?) {
            runOnUiThread {
                loading.dismiss()
                // A null error becomes an empty string, so the message still shows the code.
                toast(getString(R.string.login_failed, code, error ?: ""))
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
