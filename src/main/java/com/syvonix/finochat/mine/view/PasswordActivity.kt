/*
 * A six-digit PIN screen that, depending on the mode passed in the intent, turns the cloud secret
 * on, verifies it, or changes it. Digit and delete buttons edit the password property, whose
 * setter redraws six dots and passes a complete six-digit entry to passwordComplete. When a new
 * PIN is being set, the first full entry is held in firstPassword and the field is cleared so the
 * user types it again; a mismatch resets both. A change starts in VERIFY_PASSWORD, which checks
 * the old PIN with the server and then opens a new instance in SET_NEW_PASSWORD mode carrying the
 * old PIN.
 */
package com.syvonix.finochat.mine.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.model.ErrorRsp
import com.syvonix.finochat.model.UserPassword
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.crypto.CloudSecretManager
import com.syvonix.finochat.rest.cloudSecretApi
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MD5Utils
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import retrofit2.HttpException

class PasswordActivity : BaseActivity() {
    companion object {
        const val TAG = "PasswordActivity"

        /**
         * Mode values for EXTRA_TYPE. Each of passwordComplete, refreshState and onBackPressed
         * branches on them, and any other value gets only the default back behaviour.
         */
        const val VERIFY_PASSWORD = "VERIFY_PASSWORD"
        const val SET_NEW_PASSWORD = "SET_NEW_PASSWORD"
        const val VERIFY_SET_PASSWORD = "VERIFY_SET_PASSWORD"
        const val SET_PASSWORD = "SET_PASSWORD"

        const val EXTRA_TYPE = "type"
        /**
         * Only SET_NEW_PASSWORD reads this extra; the VERIFY_PASSWORD success path fills it with
         * the verified PIN in plain form.
         */
        const val EXTRA_OLD_PASSWORD = "EXTRA_OLD_PASSWORD"
    }

    /**
     * Read once from the launching intent and fixed for the life of the activity; null when the
     * extra is absent, so no branch matches.
     */
    val type: String? by lazy {
        intent.getStringExtra(EXTRA_TYPE)
    }

    /**
     * Holds the first of the two entries in the set flows; empty means the next complete entry is
     * the first one.
     */
    private var firstPassword: String = ""
    /**
     * Every change goes through the setter, so assigning "" both clears the entry and hides all
     * dots.
     */
    private var password: String = ""
        set(value) {
            // Values longer than six are dropped without a change, so a seventh tap leaves
            // "123456" as it is.
            if (value.length <= 6) {
                field = value
                passwordChange(value)
            }
        }

    /**
     * Setter callback: shows dot i only while i < length, so "12" shows dot1 and dot2, and a
     * length of exactly 6 triggers completion.
     */
    private fun passwordChange(password: String) {
        val dots = listOf<ImageView>(
            findViewById(R.id.dot1),
            findViewById(R.id.dot2),
            findViewById(R.id.dot3),
            findViewById(R.id.dot4),
            findViewById(R.id.dot5),
            findViewById(R.id.dot6)
        )
        dots.forEachIndexed { index, dot ->
            dot.visibility = if (index < password.length) View.VISIBLE else View.INVISIBLE
        }

        if (password.length == 6) {
            passwordComplete(password)
        }
    }

    /**
     * Runs inside the setter, so resetting this.password here re-enters the setter with "" and
     * clears the dots before the outer call returns.
     */
    private fun passwordComplete(password: String) {
        when (type) {
            SET_PASSWORD -> {
                // Example: entering 123456 stores it, clears the field and switches the prompt to
                // "enter again"; a second 123456 reaches openCloudSecret.
                if (firstPassword.isEmpty()) {
                    firstPassword = password
                    this.password = ""
                    refreshState()
                } else if (password != firstPassword) {
                    alert("两次输入的密码不一致\n请重新设置新密码") {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                    firstPassword = ""
                    this.password = ""
                    refreshState()
                } else {
                    // Success and failure both close the screen, so a failed attempt must be
                    // started again from the caller.
                    CloudSecretManager.openCloudSecret(password)
                        .subscribe({
                            Toast.makeText(this@PasswordActivity, "开启成功", Toast.LENGTH_SHORT).show()
                            finish()
                        }, {
                            Log.e(TAG, "openCloudSecret", it)
                            Toast.makeText(this@PasswordActivity, "开启失败", Toast.LENGTH_SHORT).show()
                            finish()
                        })
                }
            }

            // On a wrong PIN only the entry is cleared; the prompt text stays as it was, since it
            // does not depend on firstPassword.
            VERIFY_SET_PASSWORD -> CloudSecretManager.verifySetPassword(password)
                .subscribe({
                    Toast.makeText(this@PasswordActivity, "验证成功", Toast.LENGTH_SHORT).show()
                    finish()
                }, {
                    Log.e(TAG, "verifyPassword", it)
                    alert {
                        message = "密码错误"
                        positiveButton(android.R.string.ok) {}
                    }.show()
                    this@PasswordActivity.password = ""
                })

            VERIFY_PASSWORD -> {
                // Requires a current session; the !! throws if there is none.
                val userId = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId
                // The server is sent the MD5 of the PIN with the user id, not the PIN itself.
                val md5 = MD5Utils.getMD5String(password)
                cloudSecretApi.checkPassword(UserPassword(userId, md5))
                    .asyncIO()
                    .subscribe({
                        finish()
                        // Finishes this instance and opens a fresh one in SET_NEW_PASSWORD mode,
                        // so firstPassword starts empty there.
                        startActivity<PasswordActivity>(
                            EXTRA_TYPE to SET_NEW_PASSWORD,
                            EXTRA_OLD_PASSWORD to password
                        )
                    }, {
                        Log.e(TAG, "checkPassword", it)
                        // Tries to parse the HTTP error body as ErrorRsp; non-HTTP errors and
                        // parse failures leave rsp null and fall through to the generic toast.
                        val rsp = (it as? HttpException)?.let { e ->
                            runCatching {
                                gson.fromJson(e.response()?.errorBody()?.charStream(), ErrorRsp::class.java)
                            }.getOrNull()
                        }
                        // Only this errcode shows the "wrong password" alert; any other code or a
                        // null rsp shows the retry toast.
                        if (rsp?.errcode == "1005") {
                            alert {
                                message = "密码错误\n请重新输入旧密码"
                                positiveButton(android.R.string.ok) {}
                            }.show()
                        } else {
                            Toast.makeText(this@PasswordActivity, "验证失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                        this@PasswordActivity.password = ""
                        refreshState()
                    })
            }

            SET_NEW_PASSWORD -> {
                if (firstPassword.isEmpty()) {
                    firstPassword = password
                    this.password = ""
                    refreshState()
                } else if (password != firstPassword) {
                    alert {
                        message = "两次密码不一致\n请重新设置新密码"
                        positiveButton(android.R.string.ok) {}
                    }.show()
                    firstPassword = ""
                    this.password = ""
                    refreshState()
                } else {
                    // The old PIN comes from the extra set by the VERIFY_PASSWORD step and is
                    // passed to changePassword with the confirmed new PIN.
                    val oldPassword = intent.getStringExtra(EXTRA_OLD_PASSWORD)
                    CloudSecretManager.changePassword(oldPassword, password)
                        .subscribe({
                            Toast.makeText(this@PasswordActivity, "修改成功", Toast.LENGTH_SHORT).show()
                            finish()
                        }, {
                            Log.e(TAG, "changePassword", it)
                            Toast.makeText(this@PasswordActivity, "修改失败", Toast.LENGTH_SHORT).show()
                            finish()
                        })
                }
            }
        }
    }

    /**
     * Sets the toolbar title and the two prompt texts from the mode and, for the set flows, from
     * whether a first entry is pending. It is called again after every firstPassword change.
     */
    private fun refreshState() {
        when (type) {
            SET_PASSWORD -> {
                title = "设置加密密码"
                if (firstPassword.isEmpty()) {
                    findViewById<TextView>(R.id.notice).text = "设置密码"
                    findViewById<TextView>(R.id.subTitle).text = "请设置密码，用于验证端到端密钥"
                } else {
                    findViewById<TextView>(R.id.notice).text = "再次输入密码"
                    findViewById<TextView>(R.id.subTitle).text = "请再次输入以验证密钥"
                }
            }

            VERIFY_SET_PASSWORD -> {
                title = "验证加密密码"
                findViewById<TextView>(R.id.notice).text = "验证加密密码"
                findViewById<TextView>(R.id.subTitle).text = "请输入密码以验证身份"
            }

            VERIFY_PASSWORD -> {
                title = "修改云密钥密码"
                findViewById<TextView>(R.id.notice).text = "验证旧密码"
                findViewById<TextView>(R.id.subTitle).text = "请输入现在的密码"
            }

            SET_NEW_PASSWORD -> {
                title = "修改云密钥密码"
                if (firstPassword.isEmpty()) {
                    findViewById<TextView>(R.id.notice).text = "设置新密码"
                    findViewById<TextView>(R.id.subTitle).text = "请输入新密码"
                } else {
                    findViewById<TextView>(R.id.notice).text = "再次输入新密码"
                    findViewById<TextView>(R.id.subTitle).text = "请再次输入新密码，完成密码修改"
                }
            }
        }
    }

    /**
     * In each known mode, leaving needs the positive button in a confirmation dialog; cancelling
     * keeps the user on the screen with the current entry.
     */
    override fun onBackPressed() {
        when (type) {
            VERIFY_PASSWORD, SET_NEW_PASSWORD -> {
                alert {
                    message = "云密钥密码尚未修改成功，是否要放弃本次修改？"
                    positiveButton("放弃修改") {
                        super.onBackPressed()
                    }
                    negativeButton("取消") {}
                }.show()
            }

            VERIFY_SET_PASSWORD -> {
                alert {
                    message = "将无法再读取加密信息"
                    positiveButton("是") {
                        super.onBackPressed()
                    }
                    negativeButton("否") {}
                }.show()
            }

            SET_PASSWORD -> {
                alert {
                    message = "是否取消开启云密钥?"
                    positiveButton("是") {
                        super.onBackPressed()
                    }
                    negativeButton("否") {}
                }.show()
            }

            else -> super.onBackPressed()
        }
    }

    /**
     * Wires ten digit buttons and a delete button to the password property, then draws the initial
     * prompts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_password)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        listOf<TextView>(
            findViewById(R.id.num0),
            findViewById(R.id.num1),
            findViewById(R.id.num2),
            findViewById(R.id.num3),
            findViewById(R.id.num4),
            findViewById(R.id.num5),
            findViewById(R.id.num6),
            findViewById(R.id.num7),
            findViewById(R.id.num8),
            findViewById(R.id.num9)
        ).forEach {
            // Appends the button's label, so the digits come from the layout text; once six are
            // present further taps are ignored by the setter.
            it.setOnClickListener { _ ->
                password += it.text
            }
        }
        // The emptiness check keeps lastIndex from being -1; "123" becomes "12".
        findViewById<ImageView>(R.id.del).setOnClickListener {
            if (password.isNotEmpty()) {
                password = password.substring(0, password.lastIndex)
            }
        }

        // Needed once at start because the prompt texts otherwise change only after a complete
        // entry or a reset.
        refreshState()
    }
}
