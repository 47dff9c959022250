/*
 * Runs a screen where the user verifies a phone number with an SMS code. The phone field is filled
 * and locked from the org profile when it holds a valid number; otherwise the user types one. The
 * send button fetches slider-puzzle images and opens SendVerificationCodeActivity with request
 * 599, whose result supplies the SMS task id and starts a countdown thread. That thread disables
 * the resend button for up to 60 seconds and updates it on the main thread through mSmsHandler.
 * The authenticate button submits phone, code, task id and device info, then goes home on success,
 * while skipping or pressing back logs out to LoginActivity.
 */
package com.syvonix.finochatapp.modules.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import com.syvonix.finochat.components.content.androidId
import com.syvonix.finochat.model.account.RealnameAuthenticationInfo
import com.syvonix.finochat.model.account.ValidDevice
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.KtAppUtils
import com.syvonix.utility.views.ClearableEditText
import com.google.gson.Gson
import com.sumscope.qmessages.R

import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io

import org.gallarel.androidsdk.util.Log

class RealnameAuthenticationActivity : BaseActivity() , View.OnClickListener {

    /**
     * Set only from the SendVerificationCodeActivity result and sent as taskId on authentication,
     * so it stays empty until a code has been requested from this screen.
     */
    private var smsTaskId = ""

    /**
     * Seconds left on the resend countdown; the countdown thread decrements it and resets it to 60
     * when it finishes normally.
     */
    var newSendTime = 60
    /**
     * Created with the activity, so its callbacks run on the main thread; the countdown thread
     * uses it for every button update, and onDestroy clears its pending callbacks.
     */
    val mSmsHandler = Handler()

    /**
     * Comes from the profile when phoneFromProfile is true; otherwise it is read from the field
     * each time a code is sent, and authentication reuses that value.
     */
    private var phoneNum = ""

    private var phoneFromProfile = false

    /**
     * Written on the main thread and read in onDestroy to interrupt a running countdown.
     */
    @Volatile
    private var countDownThread: Thread? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.real_name_authentication)

        findViewById<Button>(R.id.next_time).setOnClickListener(this)
        findViewById<Button>(R.id.send_dynamic_verification).setOnClickListener(this)
        findViewById<Button>(R.id.authentication).setOnClickListener(this)

        try {
            // If currentSession is null, the !! throws into the catch below, which also skips the
            // countdown restore that follows.
            RetrofitUtil.apiService().getOrgProfile(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                    .subscribeOn(io())
                    .observeOn(mainThread())
                    .subscribe({
                        val mobile = it.mobile
                        if (mobile != null && KtAppUtils.isPhoneNumber(mobile, this)) {
                            val replace = StringBuilder(it.mobile)
                            // Indices 3 to 6 are replaced, so an 11-digit number shows its first
                            // three and last four digits, but phoneNum keeps the full number.
                            findViewById<ClearableEditText>(R.id.phone_number).setText(replace.replace(3, 7, "****"))
                            findViewById<ClearableEditText>(R.id.phone_number).setClearIconEnable(false)
                            findViewById<ClearableEditText>(R.id.phone_number).setClearIconVisible(false)
                            findViewById<ClearableEditText>(R.id.phone_number).isFocusable = false
                            findViewById<ClearableEditText>(R.id.phone_number).isFocusableInTouchMode = false
                            phoneNum = it.mobile
                            phoneFromProfile = true
                        }else {
                            // The else branch makes the field editable so the number can be typed
                            // and is read on send.
                            findViewById<ClearableEditText>(R.id.phone_number).isClickable = true
                            findViewById<ClearableEditText>(R.id.phone_number).setClearIconEnable(true)
                            findViewById<ClearableEditText>(R.id.phone_number).setClearIconVisible(true)
                            findViewById<ClearableEditText>(R.id.phone_number).isFocusable = true
                            findViewById<ClearableEditText>(R.id.phone_number).isFocusableInTouchMode = true
                        }

                    }, { e ->
                        Log.d("RealnameAuthenticationActivity", e.localizedMessage)
                    })

            val sp = getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            // With no stored send time the default 0 makes the difference huge, so no countdown
            // starts.
            val time = System.currentTimeMillis() - sp.getLong("last_sendVerificationCode", 0)
            if (time <= 60000) {
                // Example: 15,500 ms since the last send gives 15 whole seconds, so the countdown
                // resumes at 62 - 15 = 47.
                newSendTime = 62 - (time / 1000).toInt()
                countDownThread = Thread(mMyCountDownTimer).apply { start() }
            }
        }catch (e: Exception) {
            Log.d("RealnameAuthenticationActivity", e.localizedMessage)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ( resultCode == RESULT_OK){
            if (requestCode == 599) {
                // If the result carries no extra, Kotlin's toString on null stores the text
                // "null".
                smsTaskId = data?.getStringExtra("sms_taskId").toString()
                countDownThread = Thread(mMyCountDownTimer).apply { start() }
            }
        }
    }

    override fun onBackPressed() {
        // Leaving this screen by back is treated like skipping: the session is logged out and the
        // login screen opened.
        super.onBackPressed()
        ServiceFactory.getInstance().accountManager.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.next_time ->{

                    ServiceFactory.getInstance().accountManager.logout()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                R.id.send_dynamic_verification ->{
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    //隐藏
                    inputMethodManager.hideSoftInputFromWindow(findViewById<Button>(R.id.send_dynamic_verification).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                    // Blocks repeated taps for one second; the re-enable is posted to mSmsHandler,
                    // so onDestroy cancels it too.
                    findViewById<Button>(R.id.send_dynamic_verification).isClickable = false
                    mSmsHandler.postDelayed({
                        findViewById<Button>(R.id.send_dynamic_verification).isClickable = true
                    }, 1000)

                    // A profile number is locked in the field and shown masked, so only a typed
                    // number is read back from the field.
                    if (!phoneFromProfile) {
                        phoneNum = findViewById<ClearableEditText>(R.id.phone_number).text.toString()
                    }

                    if (KtAppUtils.isPhoneNumber(phoneNum,this)) {
                        RetrofitUtil.apiService()
                                .getSliderResources(phoneNum, "validate")
                                .subscribeOn(io())
                                .observeOn(mainThread())
                                .subscribe({ sliderResponse ->
                                    val url_bg = sliderResponse.bg
                                    val url_puzzle = sliderResponse.puzzle
                                    // bg and puzzle are joined directly onto the API base URL, so
                                    // they are expected to be paths relative to it.
                                    val apiUrl = AppUtils.getApiURL(this)
                                    val urlBg = apiUrl + url_bg
                                    val urlPuzzle = apiUrl + url_puzzle
                                    val realnameAuthenticationIntent = Intent(this, SendVerificationCodeActivity::class.java)
                                    realnameAuthenticationIntent.putExtra("urlBg", urlBg)
                                    realnameAuthenticationIntent.putExtra("urlPuzzle", urlPuzzle)
                                    realnameAuthenticationIntent.putExtra("type", "validate")
                                    realnameAuthenticationIntent.putExtra("phoneNum", phoneNum)
                                    realnameAuthenticationIntent.putExtra("pic_id", sliderResponse.id)

                                    // 599 is the request code checked in onActivityResult, which
                                    // stores the task id and starts the countdown.
                                    startActivityForResult(realnameAuthenticationIntent, 599)

                                }, { e ->
                                    if (e.localizedMessage?.contains("HTTP 429") == true) {
                                        Toast.makeText(this, "此号获取验证码过于频繁，请稍后再试！", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this, "获取验证码失败，请稍后再试！", Toast.LENGTH_SHORT).show()
                                    }
                                })
                    }
                }
                R.id.authentication ->{
                    // Disables the button for two seconds to stop duplicate submissions while a
                    // request may be pending.
                    findViewById<Button>(R.id.authentication).isClickable = false
                    Handler().postDelayed({
                        findViewById<Button>(R.id.authentication).isClickable = true
                    }, 2000)

                    if (findViewById<ClearableEditText>(R.id.input_code).text.toString().length<6) {
                        Toast.makeText(this, R.string.verify_code_error, Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Returns without a message when no valid number has been captured, such as
                    // before any code was sent.
                    if (!KtAppUtils.isPhoneNumber(phoneNum,this)) {
                        return
                    }

                    val clientSessionManager = FinoChatClient.getInstance().sessionManager
                    // A new session is created from the current session's home server config, and
                    // its authorization is sent as the jwt.
                    val newSession = clientSessionManager.createSession(clientSessionManager.currentSession!!.homeServerConfig)
                    val sessionManager = ServiceFactory.getInstance().sessionManager
                    RetrofitUtil.apiService()
                            .startRealnameAuthentication(
                                    RealnameAuthenticationInfo(
                                            jwt = newSession.credentials.authorization,
                                            id = phoneNum,
                                            code = findViewById<ClearableEditText>(R.id.input_code).text.toString(),
                                            taskId = smsTaskId,
                                            device = ValidDevice(
                                                    deviceId = sessionManager.context.androidId(),
                                                    clientType = "Android",
                                                    system = "Android",
                                                    version = ServiceFactory.getInstance().options.sdkVersion)
                                    )
                            )
                            .subscribeOn(io())
                            .observeOn(mainThread())
                            .subscribe({response ->
                                val responseStr = response.errorBody()?.string()
                                // Retrofit's errorBody is non-null only for a non-2xx response, so
                                // server errors are handled before the success check.
                                if (responseStr != null) {
                                    // The error body is parsed as a JSON map; a missing error key
                                    // turns into the text "null" and is shown as is.
                                    val error = Gson().fromJson(responseStr, HashMap::class.java)["error"].toString()
                                    if (error.contains("不能未空")){
                                        Toast.makeText(this, R.string.verify_code_error, Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                                    }
                                } else if (response.isSuccessful){
                                    Toast.makeText(this, "号码绑定成功", Toast.LENGTH_SHORT).show()
                                    finish()
                                    SplashActivity.navigate2Home(this)
                                    // Removing this flag synchronously with commit records that
                                    // the verification step is complete.
                                    getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit().remove("is_in_realname_verification").commit()
                                }
                            }, {
                                Toast.makeText(this, "号码绑定失败", Toast.LENGTH_SHORT).show()
                            })
                }
                else -> {

                }
            }

        }
    }

    override fun onDestroy() {
        // Interrupting makes the thread's sleep throw, and the runnable then returns without
        // restoring the button or resetting newSendTime.
        countDownThread?.interrupt()
        countDownThread = null
        mSmsHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Counts the resend button down once per second, then restores it
    private val mMyCountDownTimer = Runnable{
        // Each pass posts the current seconds to the button and then sleeps one second; the UI
        // work runs on the main thread because views must not be touched from this thread.
        while (newSendTime > 0) {
            mSmsHandler.post {
                findViewById<Button>(R.id.send_dynamic_verification).isClickable = false
                findViewById<Button>(R.id.send_dynamic_verification).text = "${newSendTime}秒后重新开始"
                findViewById<Button>(R.id.send_dynamic_verification).isEnabled = false

            }
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                return@Runnable
            }
            newSendTime--
        }
        // Runs only when the loop finishes without interruption, making the button usable again
        // with its normal label.
        mSmsHandler.post {
            findViewById<Button>(R.id.send_dynamic_verification).isClickable = true
            findViewById<Button>(R.id.send_dynamic_verification).text = getString(R.string.get_verification_code)
            findViewById<Button>(R.id.send_dynamic_verification).isEnabled = true
        }
        newSendTime = 60
    }
}
