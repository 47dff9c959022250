/*
 * Lets the user change their password through three input fields and a confirm button. A single
 * text watcher enables the button only while every trimmed field has at least MIN_PWD_LENGTH
 * characters, and it hides the tip text whenever a field is edited. Clicking runs verification,
 * which applies local rules in order and shows the first failure with setTips. When every rule
 * passes, updatePassword sends the pair, RSA-encrypted first if the isSwan feature is on and the
 * server reports crypto. On success the screen shows a toast, records a statistics event and
 * finishes.
 */
package com.syvonix.finochat.mine.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onHttpError
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.account.UpdatePassword
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.rest.commonError
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.RsaUtils
import com.syvonix.utility.views.ClearableEditText
import retrofit2.HttpException

class ChangePwdActivity : BaseActivity() {
    companion object {
        const val TAG = "ChangePwdActivity"
        /**
         * Shared by the watcher's enable check and the too-short rule, so a button enabled by the
         * watcher can still fail only on the new or confirmation field.
         */
        private const val MIN_PWD_LENGTH = 6
    }

    /**
     * Disables confirm until the next edit, because only the watcher's afterTextChanged turns it
     * back on.
     */
    private fun setTips(tips: String) {
        findViewById<Button>(R.id.bt_confirm).isEnabled = false
        findViewById<TextView>(R.id.tipsView).apply {
            visibility = View.VISIBLE
            text = tips
        }
    }

    /**
     * Receives either plain or already-encrypted passwords, depending on the path taken in
     * verification.
     */
    private fun updatePassword(oldPwd: String, newPwd: String) {
        onDestroyDisposer.add(
            RetrofitUtil.apiService().updatePassword(
                ServiceFactory.getInstance().sessionManager.currentSession?.myUserId!!,
                UpdatePassword(oldPwd, newPwd)
            ).asyncIO()
                .onHttpError{
                    // This exact server error text is replaced by a localized message, and any
                    // other server error is shown as sent.
                    if (it.commonError().error == "旧密码不正确") {
                        setTips(getString(R.string.old_password_error))
                    } else {
                        setTips(it.commonError().error)
                    }
                }
                .subscribe({
                    val toast = Toast.makeText(this, R.string.finomine_change_password_succeed, Toast.LENGTH_SHORT)
                    toast.show()
                    StatisticsManager.onEvent("done","me_setting_password")
                    finish()
                }, {
                    // HttpException gets no toast here, and other errors toast their message or
                    // toString when the message is null.
                    Log.e(TAG, it.localizedMessage)
                    if (it !is HttpException) Toast.makeText(this, it.localizedMessage ?: it.toString(), Toast.LENGTH_SHORT).show()
                })
        )
    }

    private fun verification() {
        // Trimmed, so leading and trailing spaces are neither counted nor sent.
        val oldPwd = findViewById<ClearableEditText>(R.id.old_pwd_input).text!!.trim().toString()
        val newPwd = findViewById<ClearableEditText>(R.id.new_pwd_input).text!!.trim().toString()
        val conPwd = findViewById<ClearableEditText>(R.id.confirm_pwd_input).text!!.trim().toString()
        // Rules are checked in order and only the first failure is shown, so "abc" with a
        // mismatched confirmation reports too short.
        if (newPwd.length < MIN_PWD_LENGTH || conPwd.length < MIN_PWD_LENGTH) {
            setTips(getString(R.string.too_short_prompt, MIN_PWD_LENGTH))
        } else if (oldPwd == newPwd) {
            setTips(getString(R.string.same_passwords_prompt))
        } else if (newPwd != conPwd) {
            setTips(getString(R.string.confirmation_password_error))
        } else if (newPwd.let { Regex("[0-9]+").containsMatchIn(it) } &&
            newPwd.let { Regex("[a-z]+").containsMatchIn(it) } &&
            newPwd.let { Regex("[A-Z]+").containsMatchIn(it) }
        ) {
            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isSwan()) {
                onDestroyDisposer.add(
                    apiService
                        .getRsaPublicKey()
                        .asyncIO()
                        .subscribe({
                            // When crypto is false, both passwords go out unencrypted, and when it
                            // is true the public key must be non-null.
                            val encryptedOldPwd = if (it.crypto) RsaUtils.encrypt(it.publicKey!!, oldPwd) else oldPwd
                            val encryptedNewPwd = if (it.crypto) RsaUtils.encrypt(it.publicKey!!, newPwd) else newPwd
                            updatePassword(encryptedOldPwd, encryptedNewPwd)
                        }, {
                            // If fetching the key fails, the plain passwords are sent instead.
                            updatePassword(oldPwd, newPwd)
                        })
                )
            } else {
                updatePassword(oldPwd, newPwd)
            }
        } else {
            setTips(getString(R.string.letter_case_reminder))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_change_pwd)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.finomine_change_password)

        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val btConfirm = findViewById<Button>(R.id.bt_confirm)
                // Only lengths are checked here, and content rules wait for the click.
                btConfirm.isEnabled =
                    findViewById<ClearableEditText>(R.id.old_pwd_input).text!!.trim().length >= MIN_PWD_LENGTH &&
                        findViewById<ClearableEditText>(R.id.new_pwd_input).text!!.trim().length >= MIN_PWD_LENGTH &&
                        findViewById<ClearableEditText>(R.id.confirm_pwd_input).text!!.trim().length >= MIN_PWD_LENGTH
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any edit clears a tip shown by setTips.
                findViewById<TextView>(R.id.tipsView).visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        findViewById<ClearableEditText>(R.id.old_pwd_input).addTextChangedListener(watcher)
        findViewById<ClearableEditText>(R.id.new_pwd_input).addTextChangedListener(watcher)
        findViewById<ClearableEditText>(R.id.confirm_pwd_input).addTextChangedListener(watcher)

        findViewById<Button>(R.id.bt_confirm).setOnClickListener {
            verification()
        }

    }
}
