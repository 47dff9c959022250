/*
 * Catches uncaught exceptions for the whole process and reports those whose stack trace passes
 * through com.syvonix.lib.applet code. Every exception is then passed on to the handler that was
 * installed before. The object installs itself as the default handler the first time it is
 * accessed. setActivity supplies a weakly held activity, and the report takes the applet's id,
 * version, sequence and gray flag from it; without one, the report goes to AppletServices with
 * empty values.
 */
package com.syvonix.lib.applet.core.crash

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.core.ext.orZero
import com.syvonix.lib.applet.runtimeinfo.AppletServices
import com.syvonix.lib.applet.main.BaseAppActivity
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference

object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * This is initialised before the init block runs, so it holds the earlier handler rather than
     * this object; reversing that order would make uncaughtException forward to itself.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    private var activity: WeakReference<BaseAppActivity>? = null

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d("ExceptionHandler", "init")
    }

    private fun handleException(e: Throwable) {
        FinAppTrace.d("ExceptionHandler", "handleException")
        val stackTraceElements = e.stackTrace
        // An exception with no frames is not reported, but uncaughtException still forwards it.
        if (stackTraceElements.isEmpty()) {
            FinAppTrace.d("ExceptionHandler", "handleException stackTraceElements is empty")
            return
        }
        // A crash is reported only if some frame's class name contains the SDK package.
        val firstAppletElement = stackTraceElements
            .firstOrNull {
                it.className?.contains("com.syvonix.lib.applet") == true
            }
        if (firstAppletElement == null) {
            FinAppTrace.d("ExceptionHandler", "handleException firstAppletElement is null")
            return
        }
        val stackTrace = stackTraceToString(e)
        FinAppTrace.d("ExceptionHandler", "handleException $stackTrace")
        val activity = this.activity?.get()
        if (activity == null) {
            // If no activity was set, or it has been garbage collected, the crash is reported with
            // an empty id and version and a zero sequence.
            AppletServices.getInstance().reportCrash(
                appId = "",
                version = "",
                sequence = 0,
                isGray = false,
                stackTrace = stackTrace,
                timestampUtc = System.currentTimeMillis()
            )
        } else {
            val appInfo = activity.getFinAppInfo()
            activity.invokeService("recordSandboxCrashEvent") {
                reportCrash(
                    appId = appInfo?.appId.orEmpty(),
                    version = appInfo?.appVersion.orEmpty(),
                    sequence = appInfo?.sequence.orZero(),
                    isGray = appInfo?.isGrayVersion == true,
                    stackTrace = stackTrace,
                    timestampUtc = System.currentTimeMillis()
                )
            }
        }
    }

    fun setActivity(activity: BaseAppActivity) {
        this.activity = WeakReference(activity)
    }

    fun reset() {
        // No-op; the first access to this object installs it as the default handler.
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        // If there was no earlier handler, the trace is only logged as an error.
        defaultHandler?.uncaughtException(t, e) ?: FinAppTrace.e("ExceptionHandler", stackTraceToString(e))
    }

    private fun stackTraceToString(e: Throwable): String {
        val info = StringWriter()
        val printWriter = PrintWriter(info)
        (e as java.lang.Throwable).printStackTrace(printWriter)
        printWriter.close()
        return info.toString()
    }
}
