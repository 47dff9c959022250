/*
 * Routes every SDK log line through one private method that picks a sink on each call: the
 * Injection.Logger found at that moment, if any, otherwise android.util.Log. The public methods
 * only fix the priority, and only the three-argument e passes a throwable on.
 */
package org.gallarel.androidsdk.util;

/**
 * The SDK's log: it goes to the Injection.Logger that the app registers, else to android.util.Log.
 */
public class Log {

    private static void log(int priority, String tag, String message, Throwable t) {
        // The logger is looked up again on every call and never cached in this class.
        Injection.Logger logger = Injection.get(Injection.Logger.class);
        if (null != logger) {
            logger.log(priority, tag, message, t);
        } else if (null != t) {
            // println takes no throwable, so the stack trace is added to the message after a
            // newline.
            android.util.Log.println(priority, tag, message + '\n' + android.util.Log.getStackTraceString(t));
        } else {
            // String.valueOf turns a null message into the text "null" before it reaches println.
            android.util.Log.println(priority, tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable t) {
        log(android.util.Log.ERROR, tag, message, t);
    }
}
