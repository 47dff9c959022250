/*
 * Binds this user's push alias to JPush and reports the app's active state and push switch to the
 * server. The alias is recomputed from the current login id on every access. It is also part of
 * the "pref_persist" keys for the switch and for the posted-alias flag, so each call acts on
 * whichever user is logged in at that moment. setPostActiveReport starts a 60-second report timer
 * and a foreground/background listener. logoutReset unbinds the JPush alias, clears both
 * preference keys and stops the timer and listener. The mTaskIsRuning and mFuture fields link
 * these two calls.
 */
package com.syvonix.finochat.utils

import android.content.Context

import androidx.core.content.edit

import cn.jpush.android.api.JPushInterface

import com.syvonix.finochat.components.app.TaskManager
import com.syvonix.finochat.model.DeleteAliasReq
import com.syvonix.finochat.model.ReportActiveReq
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 说明: 极光推送相关util
 *
 */
object JpushUtil {

    /**
     * A single thread, so timer ticks never run concurrently with each other.
     */
    private val mExcecutor = Executors.newSingleThreadScheduledExecutor()
    const val TAG = "JpushUtil"
    /**
     * Set only after scheduling and cleared in cancelReport. It stops a second call from
     * scheduling another timer and adding the listener twice.
     */
    private var mTaskIsRuning = false
    private var mFuture: ScheduledFuture<*>? = null

    /**
     * Both callbacks send the same report. The front flag is read from TaskManager at call time,
     * so it reflects the state after the switch.
     */
    private var frontBgChangeListener = object : TaskManager.Listener {
        override fun onBecameForeground() {
            val context = ServiceFactory.getInstance().sessionManager.getContext()
            Log.i(TAG, "前后台切换 上报：front: ${TaskManager.isForeground()}, pushEnable: ${isNotificationButtonOpened(context)}, alias: $pushAlias")
            reportActive(TaskManager.isForeground(), isNotificationButtonOpened(context))
        }

        override fun onBecameBackground() {
            val context = ServiceFactory.getInstance().sessionManager.getContext()
            Log.i(TAG, "前后台切换 上报：front: ${TaskManager.isForeground()}, pushEnable: ${isNotificationButtonOpened(context)}, alias: $pushAlias")
            reportActive(TaskManager.isForeground(), isNotificationButtonOpened(context))
        }
    }

    fun setPostActiveReport(context: Context) {
        if (mTaskIsRuning) {
            return
        }
        // Initial delay 0 sends the first report at once. After that, each run starts 60 seconds
        // after the previous one ends, and ticks while in the background are skipped.
        mFuture = mExcecutor.scheduleWithFixedDelay({
            // 每 60 秒上报一次，在后台时不上报

            if (TaskManager.isBackground()) {
                return@scheduleWithFixedDelay
            }
            Log.i(TAG, "timer 上报：front: ${TaskManager.isForeground()}, pushEnable: ${isNotificationButtonOpened(context)}, alias: $pushAlias")
            reportActive(TaskManager.isForeground(), isNotificationButtonOpened(context))
        }, 0, 60, TimeUnit.SECONDS)
        TaskManager.addListener(frontBgChangeListener)
        mTaskIsRuning = true
    }

    private fun cancelReport() {
        mTaskIsRuning = false
        // cancel(true) also interrupts a tick that is currently running on the executor thread.
        mFuture?.cancel(true)
        TaskManager.removeListener(frontBgChangeListener)
    }

    fun isNotificationButtonOpened(mContext: Context): Boolean {
        // Defaults to true, so push counts as enabled until the user saves false for this alias.
        return mContext.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                .getBoolean("pushSwitch_$pushAlias", true)
    }

    fun deleteAliaDevices(context: Context) {
        // The JPush alias is bound again only when the server responds with HTTP 200. Any other
        // code is only logged.
        RetrofitUtil.apiService().deleteAliasRequest(DeleteAliasReq(alia = pushAlias))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG, "deleteAlias接口结果：$it")
                    if (it?.code() == 200) {
                        Log.i(TAG, "清除当前alias所有绑定设备 成功")
                        UiThreadUtil.runOnUiThread {
                            JPushInterface.setAlias(context, 0, pushAlias)
                        }
                    }
                }, {
                    Log.i(TAG, "清除当前alias所有绑定设备 失败 :${it.message}")
                })
    }

    fun setNotificationButtonIsOpen(context: Context, isOpen: Boolean) {
        context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit {
            putBoolean("pushSwitch_$pushAlias", isOpen)
        }
        // Reports right after saving so the server learns the new switch state without waiting for
        // the timer.
        reportActive(TaskManager.isForeground(), isNotificationButtonOpened(context))
    }

    fun setHasPostedAlias(mContext: Context, hasPosted: Boolean) {
        mContext.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit {
            putBoolean("hasPostedAlias_$pushAlias", hasPosted)
        }
    }

    /**
     * The preference keys are built from the alias at call time, so this call clears the entries
     * of the user who is logged in when it runs.
     */
    fun logoutReset() {
        val context = ServiceFactory.getInstance().sessionManager.getContext()
        deleteAlias(context)
        removeHasPostedAlias(context)
        removeNotificationButtonIsOpen(context)
        cancelReport()
    }

    private fun isHasPostedAlias(context: Context): Boolean {
        return context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                .getBoolean("hasPostedAlias_$pushAlias", false)
    }

    private fun removeHasPostedAlias(context: Context) {
        context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit {
            remove("hasPostedAlias_$pushAlias")
        }
    }

    private fun removeNotificationButtonIsOpen(context: Context) {
        context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit {
            remove("pushSwitch_$pushAlias")
        }
    }

    private fun deleteAlias(context: Context) {
        // Uses sequence 0, the same sequence that setAlias uses in this object.
        JPushInterface.deleteAlias(context, 0)
    }

    fun postAliasToHomeServerAndJpush(context: Context) {
        val hasPostedAlias = isHasPostedAlias(context)
        Log.i(TAG, "是否已上报过alias: $hasPostedAlias")
        // The flag is never written here. Unless a caller sets it with setHasPostedAlias, every
        // call binds the alias again.
        if (!hasPostedAlias) {
            JPushInterface.setAlias(context, 0, pushAlias)
        }
    }

    fun reportActive(front: Boolean, pushEnable: Boolean) {
        // The first argument encodes the state: 0 for foreground and 1 for background. The user id
        // comes from the account manager at call time.
        RetrofitUtil.apiService().reportActiveRequest(ReportActiveReq(if (front) 0 else 1, pushAlias, pushEnable, FinoChatClient.getInstance().accountManager().loginUserId()))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG, "reportActive 接口结果：$it")
                }, {
                    Log.i(TAG, "reportActive 失败 :${it.message}")
                })
    }

    val pushAlias: String
        get() {
            // The alias is the MD5 string of the logged-in user id, computed again on each read
            // rather than cached.
            return MD5Utils.getMD5String(FinoChatClient.getInstance().accountManager().loginUserId())
        }
}
