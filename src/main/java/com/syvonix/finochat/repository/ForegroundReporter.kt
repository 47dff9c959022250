/*
 * Reports to the server whether the app is in the foreground or background each time TaskManager
 * signals a change. init must be called with the session first; a transition before that reads the
 * unset lateinit field and throws.
 */
package com.syvonix.finochat.repository

import com.syvonix.finochat.components.app.TaskManager
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.util.Log

object ForegroundReporter : TaskManager.Listener {

    private const val TAG = "ForegroundReporter"

    private lateinit var mSession: MXSession

    fun init(session: MXSession) {
        mSession = session
        // Removing first keeps repeated init calls from registering this listener twice.
        TaskManager.removeListener(this)
        TaskManager.addListener(this)
    }

    override fun onBecameForeground() {
        report()
    }

    override fun onBecameBackground() {
        report()
    }

    private fun report() {
        // 1 = foreground, 2 = background
        val foreground = if (TaskManager.isForeground()) 1 else 2
        Log.d(TAG, "report:$foreground")
        mSession.eventsApiClient.reportForegroundState(foreground, object : SimpleApiCallback<Void>() {
            override fun onSuccess(info: Void?) {
                Log.d(TAG, "report")
            }

            override fun onNetworkError(e: Exception?) {
                Log.e(TAG, "report", e)
            }

            override fun onMatrixError(e: MatrixError?) {
                Log.e(TAG, "report" + e?.message)
            }

            override fun onUnexpectedError(e: Exception?) {
                Log.e(TAG, "report", e)
            }
        })
    }
}
