/*
 * Static logging helper that sends debug, warning and error messages to Android Log under a
 * default tag, turns exceptions into full stack-trace text, tells whether the current process is
 * the app's main process, and times launch stages per applet. The trace methods keep, for each
 * applet name, an ordered list of (stage, time) pairs in one static map. A start event resets that
 * list. Each later event logs the time since the previous entry, and the display event also logs
 * the time since the first entry.
 */
package com.syvonix.lib.applet.client;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 日志辅助类
 */
public class FinAppTrace {
    private static final String TRACE = "APPLET_TRACE";
    private static final String TAG = "FinAppTrace";


    //启动流程各个阶段的自定义标记
    public static final String EVENT_START = "start";
    public static final String EVENT_GET_INFO = "get_info";
    public static final String EVENT_GET_INFO_DONE = "get_info_done";
    public static final String EVENT_DOWNLOAD = "download";
    public static final String EVENT_DOWNLOAD_DONE = "download_done";
    public static final String EVENT_UNZIP = "unzip";
    public static final String EVENT_UNZIP_DONE = "unzip_done";
    public static final String EVENT_LAUNCH = "launch";
    public static final String EVENT_SERVICE_READY = "service_ready";
    public static final String EVENT_DISPLAY = "display";

    /**
     * Keyed by the applet name passed to trace; each list holds stage markers in the order trace
     * was called, starting with start when one was recorded.
     */
    private static Map<String, List<Pair<String, Long>>> eventTimestamp = new HashMap<>();

    /**
     * Shared by both trace branches; the pattern gives millisecond precision, which the per-stage
     * log lines rely on.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

    private FinAppTrace() {
    }

    /**
     * 获取完整堆栈信息
     *
     * @param e 错误对象
     * @return 堆栈信息
     */
    private static String getAllStackInformation(Throwable e) {
        // Stays empty only if the printing below produces no text; on an exception the method
        // returns a fixed placeholder instead.
        String mess = "";
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // Printing into a StringWriter captures the same text printStackTrace writes,
            // including causes, as one string for a single log call.
            e.printStackTrace(printWriter);
            printWriter.close();
            mess = stringWriter.toString();
        } catch (Throwable efor) {
            // A failure while formatting is logged and swallowed so that logging an error never
            // throws to the caller.
            e("class FinAppTrace.java - method getAllStackInformation(Throwable) catch error " + efor);
            return "unknown: get stack information error";
        }
        return mess;
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(Exception e) {
        e(TAG, e);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, Exception e) {
        // Logs the whole stack trace, not just the exception message, at error level under the
        // given tag.
        e(tag, getAllStackInformation(e));
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static String getProcessName(Context cxt) {
        // Finds this process's name by matching its pid against the running process list, and
        // returns an empty string when no entry matches.
        int pid = android.os.Process.myPid();
        String procName = "";
        ActivityManager mActivityManager = (ActivityManager) cxt.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            if (procInfo.pid == pid) {
                procName = procInfo.processName;
            }
        }
        return procName;
    }

    public static boolean isMainProcess(Context context) {
        String procName = getProcessName(context);
        // The main process is the one whose name equals the package name, so an empty name from a
        // failed lookup gives false.
        return procName != null ? procName.equals(context.getPackageName()) : true;
    }

    /**
     * 埋点函数
     *
     * @param eventName 小程序
     * @param event     自定义的标记
     */
    public static void trace(String eventName, String event) {
        long time = System.currentTimeMillis();
        trace(eventName, event, time);
    }

    /**
     * 埋点函数
     *
     * @param eventName 小程序
     * @param event     自定义的标记
     * @param time      时间戳
     */
    public static void trace(String eventName, String event, long time) {
        List<Pair<String, Long>> pairs = eventTimestamp.get(eventName);
        // A new list is stored only by the put calls below, so an unseen applet gets an entry on
        // its first event of any kind.
        if (pairs == null) {
            pairs = new ArrayList<>();
        }
        if (EVENT_START.equals(event)) {
            // Clearing on start makes each launch measured from its own start, discarding stages
            // left from an earlier launch.
            pairs.clear();
            pairs.add(new Pair<>(event, time));
            eventTimestamp.put(eventName, pairs);
            // The clock time printed here is read again rather than taken from the time argument.
            FinAppTrace.d(TRACE, eventName + ":applet " + EVENT_START
                    + ":" + format.format(System.currentTimeMillis()));
        } else {
            // With no earlier entry, lastTag stays null and lastTime stays 0, so the printed cost
            // equals the raw timestamp.
            String lastTag = null;
            Long lastTime = 0L;
            int size = pairs.size();
            if (size > 0) {
                lastTag = pairs.get(size - 1).first;
                lastTime = pairs.get(size - 1).second;
            }
            pairs.add(new Pair<>(event, time));
            eventTimestamp.put(eventName, pairs);
            FinAppTrace.d(TRACE, eventName + ":applet " + lastTag + " -> "
                    + event + " cost time: " + (time - lastTime));
            FinAppTrace.d(TRACE, eventName + ":applet " + event + ":"
                    + format.format(time));
            // The add above guarantees index 0 exists; with start at 1000 and display at 3400, the
            // total launch cost logged is 2400.
            if (event.equals(FinAppTrace.EVENT_DISPLAY)) {
                FinAppTrace.d(TRACE, eventName + ":applet " + "launch"
                        + " cost time: " + (time - pairs.get(0).second));
            }
        }
    }

    public static void w(String message) {
        w(TAG, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

}
