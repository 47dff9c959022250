package com.syvonix.finochat.utils

import com.syvonix.finochat.services.ServiceFactory

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.Logger
import com.orhanobut.logger.Printer

import org.gallarel.androidsdk.util.Injection

/**
 * Helper class for logging service
 */
class Log {

    companion object {

        /**
         * Registers an adapter that prints to logcat with the configured tag prefix
         * and only lets through priorities at or above the configured log level
         */
        @JvmStatic
        fun init() {
            // init() should run once: each call registers another adapter, so every line would
            // print once per call.
            Logger.addLogAdapter(object : AndroidLogAdapter(object : FormatStrategy {
                override fun log(priority: Int, tag: String?, message: String) {
                    // The prefix is read on every call, so changing it takes effect without
                    // re-running init(). A null tag is printed as the text "null" after the
                    // prefix.
                    android.util.Log.println(priority, ServiceFactory.getInstance().options.logTagPrefix + tag, message)
                }
            }) {
                override fun isLoggable(priority: Int, tag: String?): Boolean {
                    // Priorities are android.util.Log constants (VERBOSE 2 up to ASSERT 7). For
                    // example, logLevel = WARN (5) lets WARN, ERROR and ASSERT through and drops
                    // DEBUG and INFO.
                    return priority >= ServiceFactory.getInstance().options.logLevel
                }
            })
        }

        /**
         * Basic log method with an explicit log level
         * @param priority log level
         * @param tag to display
         * @param message to log
         * @param t Throwable
         */
        @JvmStatic
        fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
            // Goes through the registered adapters, so the prefix and level filter from init()
            // apply here too.
            Logger.log(priority, tag, message, t)
        }

        @JvmStatic
        fun t(tag: String): Printer {
            return Logger.t(tag)
        }

        /**
         * Basic log method with LogLevel set to Debug
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun d(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).d(message, *args)
        }

        /**
         * Basic log method with LogLevel set to Error
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun e(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).e(null, message, *args)
        }

        /**
         * Basic log method with LogLevel set to Info
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun i(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).i(message, *args)
        }

        /**
         * Basic log method with LogLevel set to Verbose
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun v(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).v(message, *args)
        }

        /**
         * Basic log method with LogLevel set to Warning
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun w(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).w(message, *args)
        }

        /**
         * Basic log method for a What a Terrible Failure condition
         * @param tag to display
         * @param message to log
         * @param args arguments
         */
        @JvmStatic
        fun wtf(tag: String, message: String, vararg args: Any) {
            Logger.t(tag).wtf(message, *args)
        }

        /**
         * Formats the given json content and print it
         * @param message
         */
        @JvmStatic
        fun json(tag: String, message: String?) {
            Logger.t(tag).json(message)
        }

        /**
         * Formats the given xml content and print it
         * @param message
         */
        @JvmStatic
        fun xml(tag: String, message: String?) {
            Logger.t(tag).xml(message)
        }

        @JvmStatic
        fun d(tag: String, o: Any?) {
            Logger.t(tag).d(o)
        }

        @JvmStatic
        fun e(tag: String, throwable: Throwable?, message: String, vararg args: Any) {
            Logger.t(tag).e(throwable, message, *args)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            Logger.t(tag).i(msg)
        }

        @JvmStatic
        fun v(tag: String, msg: String) {
            Logger.t(tag).v(msg, *arrayOf<Any>())
        }

        @JvmStatic
        fun w(tag: String, msg: String) {
            Logger.t(tag).w(msg, *arrayOf<Any>())
        }

        @JvmStatic
        fun wtf(tag: String, msg: String) {
            // There is no throwable here, so ASSERT is passed explicitly to keep the wtf priority.
            Logger.log(android.util.Log.ASSERT, tag, msg, null)
        }

        @JvmStatic
        fun d(tag: String, msg: String) {
            Logger.t(tag).d(msg)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            Logger.t(tag).e(msg, *arrayOf<Any>())
        }

        @JvmStatic
        fun i(tag: String, msg: String, tr: Throwable) {
            Logger.log(android.util.Log.INFO, tag, msg, tr)
        }

        @JvmStatic
        fun v(tag: String, msg: String, tr: Throwable) {
            Logger.log(android.util.Log.VERBOSE, tag, msg, tr)
        }

        @JvmStatic
        fun w(tag: String, msg: String, tr: Throwable) {
            Logger.log(android.util.Log.WARN, tag, msg, tr)
        }

        @JvmStatic
        fun wtf(tag: String, tr: Throwable) {
            // A throwable without a message is still logged at ASSERT, with an empty message
            // instead of null.
            wtf(tag, tr.message ?: "", tr)
        }


        @JvmStatic
        fun d(tag: String, msg: String, tr: Throwable) {
            Logger.log(android.util.Log.DEBUG, tag, msg, tr)
        }

        @JvmStatic
        fun e(tag: String, msg: String, tr: Throwable) {
            Logger.t(tag).e(tr, msg)
        }

        @JvmStatic
        fun w(tag: String, tr: Throwable) {
            // Only the throwable is logged; the message is left null.
            Logger.log(android.util.Log.WARN, tag, null, tr)
        }

        @JvmStatic
        fun wtf(tag: String, msg: String, tr: Throwable) {
            Logger.log(android.util.Log.ASSERT, tag, msg, tr)
        }
    }

    /**
     * Sends matrix SDK logging through the same Logger, so it obeys the same tag prefix and level.
     */
    class MatrixLog : Injection.Logger {

        override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
            Log.log(priority, tag, message, t)
        }
    }
}
