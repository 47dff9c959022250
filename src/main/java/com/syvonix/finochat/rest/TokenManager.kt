/*
 * Keeps the current session's access token valid by arming an exact wake-up alarm ahead of its
 * expiry and running the refresh request on a dedicated background thread. initRefreshWork works
 * out the alarm time from the stored expiry and last refresh time, registers a receiver for the
 * alarm's action and a network listener once, and then sets the alarm. refreshToken sends the
 * request, saves credentials on success and calls initRefreshWork again to schedule the next
 * round. The shared task field lets callers that overlap share one in-flight refresh, and
 * showTokenInvalidDialog shows a blocking dialog that logs out and returns to the launch screen.
 */
package com.syvonix.finochat.rest

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.syvonix.finochat.components.app.TaskManager
import com.syvonix.finochat.components.content.gotoLaunch
import com.syvonix.finochat.repository.login.LoginStorage
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.JpushUtil
import com.syvonix.finochat.utils.Log
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import org.gallarel.androidsdk.HomeServerConnectionConfig
import org.gallarel.androidsdk.rest.client.LoginRestClient
import org.gallarel.androidsdk.rest.model.login.RefreshTokenParams
import org.gallarel.androidsdk.rest.model.login.RefreshTokenResponse
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

object TokenManager {

    private const val TAG = "RefreshTokenManager"

    /**
     * Set under the object lock and non-null only while a refresh is pending; the handler thread
     * clears it in the finally block.
     */
    @Volatile
    private var task: Subject<Response<RefreshTokenResponse>>? = null
    /**
     * Becomes true after the first registration, so later calls to initRefreshWork do not register
     * the receiver and network listener again.
     */
    private var hasRegister: Boolean

    private val handler: Handler

    private val receiver: RefreshTokenBroadcastReceiver

    /**
     * Every refresh request is posted to this single looper thread, so requests run one after
     * another and off the caller's thread.
     */
    init {
        val t = HandlerThread("tokenManager")
        t.start()
        handler = Handler(t.looper)
        hasRegister = false
        receiver = RefreshTokenBroadcastReceiver()
    }

    /**
     * Cleared on dismiss, so the isShowing check in showTokenInvalidDialog lets a later dialog
     * appear.
     */
    private var dialog: Dialog? = null

    /**
     * delay is an extra wait in milliseconds added to the computed trigger time; the retry paths
     * in refreshToken pass two minutes.
     */
    fun initRefreshWork(delay: Long = 0L) {
        with(ServiceFactory.getInstance()) {
            val session = sessionManager.currentSession
            if (session != null) {
                val config = session.homeServerConfig
                if (config != null) {
                    // A zero in either field leaves no expiry to track, so no alarm is set.
                    if (config.credentials.expiresIn == 0L
                        || config.credentials.refreshTime == 0L
                    ) {
                        return
                    }
                    var elapsed = System.currentTimeMillis() - config.credentials.refreshTime
                    val slot = when {
                        config.credentials.expiresIn <= 120 -> 60 * 1000 //过期时间小于2分钟，剩下一分钟时刷新
                        config.credentials.expiresIn < 15 * 60 -> 5 * 60 * 1000 //过期时间2-15分钟，过期时间前5分钟刷新
                        else -> 10 * 60 * 1000 //过期时间大于15分钟，过期时间前十分钟刷新
                    }
                    // expiresIn is in seconds and elapsed is in milliseconds. For example, with
                    // expiresIn 3600 refreshed 20 minutes ago: 3,600,000 − 1,200,000 − 600,000 =
                    // 1,800,000, so the alarm fires in 30 minutes. With expiresIn 300 the slot is
                    // 5 minutes and diff is already negative.
                    val diff = config.credentials.expiresIn * 1000 - elapsed - slot

                    Log.d(
                        TAG, "init work :$diff" + if (delay != 0L) " wait:$delay" else ""
                    )
                    // The network listener calls initRefreshWork again on reconnect, which re-arms
                    // the alarm from the stored credentials.
                    if (!hasRegister) {
                        sessionManager.applicationContext.registerReceiver(
                            receiver, IntentFilter("com.syvonix.refreshtokenaction")
                        )
                        // re-schedule once the network comes back
                        ServiceFactory.getInstance().sessionManager.currentSession?.networkConnectivityReceiver?.addEventListener { isConnected ->
                            if (isConnected) initRefreshWork()
                        }
                        hasRegister = true
                    }
                    val alarmManager = ContextCompat.getSystemService(
                        sessionManager.applicationContext, AlarmManager::class.java
                    ) ?: throw NullPointerException()
                    // A negative diff, meaning the refresh point has passed, is clamped to 0, so
                    // the alarm fires at once plus any delay.
                    val triggerTime = System.currentTimeMillis() + max(diff, 0L) + delay
                    val intent = Intent("com.syvonix.refreshtokenaction")
                    // Each call uses the same action and request code, and FLAG_CANCEL_CURRENT
                    // cancels the earlier PendingIntent, so a new schedule replaces the old one
                    // instead of stacking alarms.
                    val pendingIntent = PendingIntent.getBroadcast(
                        ServiceFactory.getInstance().sessionManager.applicationContext, 1, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    // setExactAndAllowWhileIdle exists from API 23 and lets the alarm fire during
                    // Doze; older versions fall back to setExact.
                    if (Build.VERSION.SDK_INT >= 23) {
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent
                        )
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                    }
                }
            }

        }
    }

    /**
     * The returned subject emits one Response and then completes, or signals onError if the
     * request throws.
     */
    fun refreshToken(config: HomeServerConnectionConfig): Subject<Response<RefreshTokenResponse>> {
        synchronized(this) {
            // Only one refresh runs at a time. Concurrent callers share the same subject. A
            // ReplaySubject replays the result, so a caller that subscribes after the handler
            // thread emits still receives it.
            return if (task != null) {
                Log.d(TAG, "already refreshing, return task")
                task ?: throw NullPointerException()
            } else {
                Log.d(TAG, "create refresh task")
                task = ReplaySubject.create()
                handler.post {
                    try {
                        with(ServiceFactory.getInstance()) {
                            val client =
                                LoginRestClient(config, options.apiURL)
                            val params = RefreshTokenParams()
                            params.userId = config.credentials.userId
                            params.refreshToken = config.credentials.refreshToken
                            Log.d(TAG, "refresh token:$params")
                            val response = client.refreshToken(params)
                            if (response.isSuccessful) {
                                // The saved credentials come from the current session's
                                // homeServerConfig, not from the config parameter, and they are
                                // stored before subscribers receive the response.
                                LoginStorage(ServiceFactory.getInstance().sessionManager.applicationContext)
                                    .replaceCredentials(ServiceFactory.getInstance().sessionManager.currentSession?.homeServerConfig)
                            }
                            task?.onNext(response) ?: throw NullPointerException()
                            // On success the next alarm is computed from the updated credentials.
                            // A 401 schedules no further alarm, and any other failure retries
                            // after 120,000 ms.
                            if (response.isSuccessful) {
                                initRefreshWork()
                            } else {
                                if (response.code() != 401) {
                                    initRefreshWork(2 * 60 * 1000L)
                                }
                            }
                            task?.onComplete()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "refresh token", e)
                        // An exception errors the subject and also schedules a retry in two
                        // minutes.
                        task?.onError(e) ?: throw NullPointerException()
                        initRefreshWork(2 * 60 * 1000L)
                    } finally {
                        // Clearing task after emitting means the next refreshToken call starts a
                        // new request rather than receiving this finished subject.
                        task = null
                    }
                }
                // Returned right after posting; the request itself runs later on the handler
                // thread.
                task ?: throw NullPointerException()
            }
        }
    }

    /**
     * Returns early if a dialog is already showing or the current activity is missing, finishing
     * or destroyed. isTimeOut selects the expired-login message; otherwise the message reports a
     * login on deviceName at the current time.
     */
    fun showTokenInvalidDialog(isTimeOut: Boolean, deviceName: String) {
        if (dialog?.isShowing == true) return

        TaskManager.currentActivity()?.let { activity ->
            if (activity.isFinishing || activity.isDestroyed) return
            if (isTimeOut) {
                com.syvonix.finochat.utils.JpushUtil.logoutReset()
                // In both branches the positive button logs out and opens the launch screen.
                dialog = AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.login_expired))
                    .setPositiveButton(
                        activity.getString(R.string.re_login)
                    ) { dialog, which ->
                        ServiceFactory.getInstance().accountManager.logout()
                        activity.gotoLaunch()
                    }
                    .setOnDismissListener { dialog = null }
                    .create()
            } else {
                val date = Date(System.currentTimeMillis())
                // "HH" gives the hour on a 24-hour clock.
                val format = SimpleDateFormat("HH:mm")
                val time = format.format(date)
                com.syvonix.finochat.utils.JpushUtil.logoutReset()
                dialog = AlertDialog.Builder(activity)
                    .setMessage("当前帐号于${time}在${deviceName}设备上登录,此客户端已退出登录。已登录设备名称参见设置-系统设置-设备管理。")
                    .setPositiveButton(activity.getString(R.string.re_login)) { dialog, which ->
                        ServiceFactory.getInstance().accountManager.logout()
                        activity.gotoLaunch()
                    }
                    .setOnDismissListener { dialog = null }
                    .create()
            }

            try {
                // Not cancellable, so the only way out is the re-login button.
                dialog?.setCancelable(false)
                dialog?.show()
            } catch (e: Exception) {
                // If showing fails while the current activity is the splash screen, the account is
                // logged out directly because no dialog is there to do it.
                if (activity != null && activity.toString().contains("login.SplashActivity")) {
                    ServiceFactory.getInstance().accountManager.logout()
                }
                if (activity == null) {
                    dialog = null
                    return
                }
                Log.e(TAG, "show", e)
            }
        }
    }
}
