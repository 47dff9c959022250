/*
 * Watches phone-state broadcasts and, when a ringing number matches a loaded FscUser's phone or
 * dash-free hotline, shows that user's name and position in a repeating centered toast and in an
 * ongoing full-screen notification. Going idle or off-hook cancels both. The constructor registers
 * the receiver, starts the asynchronous user download and schedules a delayed permission request,
 * so a call that rings before the download finishes is ignored. The user list is written on a
 * background scheduler and read in the receiver callback. onDestroy must be called to unregister
 * the receiver and stop the toast cycle.
 */
package com.syvonix.finochat.widget

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import android.view.Gravity
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.syvonix.finochat.components.app.TaskManager
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.contact.FscUser
import com.syvonix.finochat.rest.apiService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.NotificationUtils
import com.syvonix.finochat.sdkcommon.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class IncomingPhoneCallNoticeManager(private val context: Context) {
    companion object {
        /**
         * Shared by notify and cancel, so hideToast removes exactly the notification that the
         * ringing branch posted.
         */
        private const val NOTIFY_ID_INCOMING_PHONE_CALL = 99
        private const val LOG_TAG = "IncomingPhoneCallNoticeManager"
    }

    private var phoneStateReceiver: PhoneStateReceiver? = null
    private val notificationCompat = NotificationManagerCompat.from(context)

    private var toast: Toast? = null
    private var toastDisposable: Disposable? = null
    /**
     * Stays null until initData succeeds; a failed request leaves it null, so matching never
     * happens.
     */
    @Volatile
    private var fscUsers: List<FscUser>? = null

    init {
        registerReceiver()

        initData()

        initNotification()

        checkPermissions()
    }

    @SuppressLint("CheckResult")
    private fun checkPermissions() {
        // Waits 5 seconds, then asks the foreground activity for phone-state and call-log access;
        // the request is skipped if there is no activity or it is finishing or destroyed.
        Single.timer(5, TimeUnit.SECONDS)
            .asyncIO()
            .subscribe({
                val activity = TaskManager.currentActivity()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    activity.checkPermissions(arrayOf(READ_PHONE_STATE, READ_CALL_LOG))
                }
            }, {
                Log.e(LOG_TAG, "checkPermissions : ${it.localizedMessage}")
            })
    }

    private fun initNotification() {

    }

    private fun unRegisterReceiver() {
        context.unregisterReceiver(phoneStateReceiver)
    }

    @SuppressLint("CheckResult")
    private fun initData() {
        apiService.getFscUsers()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({
                // Keeps users that have a phone or a hotline and strips dashes from the hotline in
                // place, so "400-123-4567" becomes "4001234567" and can equal the raw incoming
                // number. Phone values are not normalized.
                fscUsers = it.filter { !it.phone.isNullOrEmpty() || !it.hotline.isNullOrEmpty() }.apply {
                    forEach {
                        it.hotline = it.hotline?.replace("-", "")
                    }
                }
            }, {
                Log.e(LOG_TAG, "getFscUsers :${it.localizedMessage}")
            })
    }

    private fun onPhotoStateChanged(state: Int, phoneNumber: String?) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                hideToast()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                // A blank number, or no users yet, leaves the screen unchanged.
                if (phoneNumber.isNullOrBlank()) return

                val currentUsers = fscUsers
                if (currentUsers.isNullOrEmpty()) return

                // Exact string equality on either field; the first match in list order wins.
                val user = currentUsers.firstOrNull { it.phone == phoneNumber || it.hotline == phoneNumber }
                    ?: return

                showToast("${user.name} \n ${user.position}")

                val notification = NotificationCompat.Builder(context, NotificationUtils.defaultChannel).apply {
                    setWhen(System.currentTimeMillis())
                    setTicker("来电提醒")
                    setContentText("${user.name} ${user.position}")
                    setContentTitle(context.getString(R.string.app_name))
                    // Ongoing, so the user cannot swipe it away; only hideToast on idle or
                    // off-hook removes it.
                    setOngoing(true)
                    setAutoCancel(true)
                    setSmallIcon(ServiceFactory.getInstance().options.notification.notificationIcon)
                    // The full-screen intent is an action-less Intent limited to this package,
                    // with request code 0. UPDATE_CURRENT makes each ring reuse the same
                    // PendingIntent.
                    setFullScreenIntent(PendingIntent.getActivity(context, 0, Intent().setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE), true)
                }.build()

                notificationCompat.notify(NOTIFY_ID_INCOMING_PHONE_CALL, notification)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                hideToast()
            }
        }
    }

    private fun hideToast() {
        // Disposing first stops the interval, so it cannot show a fresh toast after the cancel.
        toastDisposable?.dispose()
        toast?.cancel()
        notificationCompat.cancel(NOTIFY_ID_INCOMING_PHONE_CALL)
    }

    private fun registerReceiver() {
        val phoneStateReceiver = PhoneStateReceiver { state, phoneNumber ->
            onPhotoStateChanged(state, phoneNumber)
        }
        this.phoneStateReceiver = phoneStateReceiver

        val filter = IntentFilter()
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        // Maximum priority places this receiver first among ordered receivers of the broadcast.
        filter.priority = Int.MAX_VALUE

        // Registered on the constructor's context; unRegisterReceiver must use the same context.
        context.registerReceiver(phoneStateReceiver, filter)
    }

    @SuppressLint("CheckResult")
    private fun showToast(data: String) {
        // show first
        fun displayToast() {
            // Cancels the previous toast, so each tick replaces it instead of queuing behind it.
            toast?.cancel()
            val newToast = Toast.makeText(context, data, Toast.LENGTH_LONG)
            newToast.setGravity(Gravity.CENTER, 0, 0)
            newToast.show()
            toast = newToast
        }
        displayToast()

        // show cycle
        if (toastDisposable == null || toastDisposable!!.isDisposed) {
            // Ticks at 0 ms and then every 3000 ms, re-showing the toast so it stays visible past
            // LENGTH_LONG until hideToast disposes the cycle. The first tick repeats the immediate
            // show.
            Observable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .asyncIO()
                .subscribe({
                    displayToast()
                }, {
                    Log.e(LOG_TAG, "showToast : ${it.localizedMessage}")
                })
                .apply {
                    toastDisposable = this
                }
        }
    }

    fun onDestroy() {
        // Unregisters first so no further state change can restart the toast while it is being
        // hidden.
        unRegisterReceiver()
        hideToast()
    }
}
