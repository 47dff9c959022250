/*
 * Groups app-level helpers: probing the main or backup API server before login, checking for and
 * downloading app updates, validating phone input, applying the saved UI language, dimming a
 * window and fetching a bitmap over HTTP. Server choice is shared through the use_backup_server
 * flag in APP_SERVER_URL_SHARED_PREFS and the API URLs in the FinoChatClient options. Update
 * prompts share the last_cancel_time key in pref_persist. The update path runs
 * updateNewestVersion, then startDownloadNewVersion (an asynchronous HTTP call), then updateCheck
 * on the UI thread, which compares versions with compareVersion and may start
 * UpdateVersionService.
 */
package com.syvonix.finochat.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonix.finochat.components.utils.Rom
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.services.UpdateVersionService
import com.syvonix.utility.views.LoadingDialog
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object KtAppUtils {

    /**
     * Probes the server selected by use_backup_server and calls login on the UI thread when it
     * answers below 500. On an IO failure or a 5xx status, it probes the other server. If that
     * probe succeeds, it flips the stored flag, points both API URLs at that server and then logs
     * in. If both probes fail, it shows a toast and dismisses the dialog, and login is never
     * called. A null dialog means failures are silent.
     */
    fun checkUrlAndLogin(
        context: Context?,
        login: () -> Unit,
        dialog: LoadingDialog?
    ) {
        if (context == null) {
            throw NullPointerException()
        }
        // This preference file is read again inside each callback rather than captured once, so
        // the flag reflects its value when the response arrives.
        val sp =
            context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE)
        val baseUrl = AppUtils.getBackupOrMainApiURL(context, true)
        // OkHttp runs these callbacks on a background thread, so every toast, dialog dismissal and
        // login call is posted through UiThreadUtil.runOnUiThread.
        val callback = object : Callback {
            override fun onFailure(call: Call?, e: IOException) {
                // The current flag chooses which server the retry targets: false (the default)
                // means the retry probes the backup server with true, and true means it probes
                // back with false.
                val curApiUrl = sp.getBoolean("use_backup_server", false)
                val newApiUrl = AppUtils.getBackupOrMainApiURL(context, !curApiUrl)

                AppUtils.checkUrl(object : Callback {
                    override fun onFailure(call: Call?, e: IOException) {
                        UiThreadUtil.runOnUiThread {
                            if (dialog != null) {
                                Toast.makeText(
                                    context,
                                    R.string.network_exception,
                                    Toast.LENGTH_SHORT
                                ).show()
                                dialog.dismiss()
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closing the response releases only its body, so the status code read on
                        // the next line is still available.
                        response.close()
                        if (response.code() >= 500) {
                            UiThreadUtil.runOnUiThread {
                                if (dialog != null) {
                                    Toast.makeText(
                                        context,
                                        R.string.network_exception,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    dialog.dismiss()
                                }
                            }
                        } else {
                            // commit writes synchronously, so the new server choice is on disk
                            // before login starts. Both apiURL and appletApiURL are switched
                            // together so every request goes to the same host.
                            sp.edit().putBoolean("use_backup_server", !curApiUrl).commit()

                            FinoChatClient.getInstance().options.apiURL = newApiUrl
                            FinoChatClient.getInstance().options.appletApiURL = newApiUrl

                            UiThreadUtil.runOnUiThread {
                                login()
                            }
                        }
                    }
                }, context, !curApiUrl)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                val curApiUrl = sp.getBoolean("use_backup_server", false)
                // A status of 500 or above counts as a dead server and takes the same fallback as
                // an IO failure. Any lower code, including 4xx, counts as reachable.
                if (response.code() >= 500) {
                    val newApiUrl = AppUtils.getBackupOrMainApiURL(context, !curApiUrl)
                    AppUtils.checkUrl(object : Callback {
                        override fun onFailure(call: Call?, e: IOException) {
                            UiThreadUtil.runOnUiThread {
                                if (dialog != null) {
                                    Toast.makeText(
                                        context,
                                        R.string.network_exception,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    dialog.dismiss()
                                }
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            response.close()
                            // In this branch the status check and the preference update run on the
                            // UI thread, while in the onFailure branch they run on the callback
                            // thread.
                            UiThreadUtil.runOnUiThread {
                                if (response.code() >= 500) {
                                    if (dialog != null) {
                                        Toast.makeText(
                                            context,
                                            R.string.network_exception,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.dismiss()
                                    }
                                } else {
                                    sp.edit().putBoolean("use_backup_server", !curApiUrl).commit()

                                    FinoChatClient.getInstance().options.apiURL = newApiUrl
                                    FinoChatClient.getInstance().options.appletApiURL = newApiUrl
                                    UiThreadUtil.runOnUiThread {
                                        login()
                                    }
                                }
                            }
                        }
                    }, context, !curApiUrl)
                } else {
                    UiThreadUtil.runOnUiThread {
                        login()
                    }
                }
            }
        }

        // When no base URL is configured, the probe is skipped and login proceeds directly.
        if ("" == baseUrl) {
            UiThreadUtil.runOnUiThread {
                login()
            }
        } else {
            AppUtils.checkUrl(
                callback,
                context,
                sp.getBoolean("use_backup_server", false)
            )
        }
    }

    /**
     * Returns true only when newVersion is strictly greater than currentVersion, comparing
     * dot-separated integer segments from left to right. Any suffix after "-" or "_" is dropped
     * first, so "2.3.1-beta" compares as "2.3.1". Empty input, or any segment that is not an
     * integer, gives false.
     */
    fun compareVersion(newVersion: String?, currentVersion: String): Boolean {
        var newVers = newVersion
        // TextUtils.isEmpty covers both null and "", so the null check that follows only lets the
        // compiler treat newVers as non-null.
        if (TextUtils.isEmpty(newVers) || TextUtils.isEmpty(currentVersion)) {
            return false
        }
        if (newVers == null) {
            throw NullPointerException()
        }
        newVers = newVers.substringBefore("-").substringBefore("_")
        val oldVers = currentVersion.substringBefore("-").substringBefore("_")
        // dropLastWhile removes empty trailing pieces, so "1.2." splits into ["1", "2"].
        val values = newVers.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        val verCheckValues = oldVers.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
        try {
            // 如果两个版本号段数目相等
            if (values.size == verCheckValues.size) {
                // Equal lengths with every segment equal fall through the loop to the final return
                // false, so "1.2.3" versus "1.2.3" is not newer.
                for (i in values.indices) {
                    val value = values[i].toInt()
                    val checkValue = verCheckValues[i].toInt()
                    if (value > checkValue) {
                        return true
                    } else if (value < checkValue) {
                        return false
                    }
                }
            } else if (values.size > verCheckValues.size) {
                // 如果第一个版本号的段数更多
                for (i in verCheckValues.indices) {
                    val value = values[i].toInt()
                    val checkValue = verCheckValues[i].toInt()
                    if (value > checkValue) {
                        return true
                    } else if (value < checkValue) {
                        return false
                    } else {
                        // Once the shared prefix is equal, the extra segments decide: "1.2.1"
                        // versus "1.2" returns true at j = 2, while "1.2.0" versus "1.2" reaches
                        // the last segment as zero and returns false.
                        if (verCheckValues.isNotEmpty()) {
                            if (i == verCheckValues.size - 1) {
                                for (j in i + 1 until values.size) {
                                    if (values[j].toInt() != 0) {
                                        return true
                                    }
                                    if (j == values.size - 1) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // 如果第一个版本号的段数更少
                for (i in values.indices) {
                    val value = values[i].toInt()
                    val checkValue = verCheckValues[i].toInt()
                    if (value > checkValue) {
                        return true
                    } else if (value < checkValue) {
                        return false
                    } else {
                        // A shorter new version with an equal prefix is never newer: "1.2" versus
                        // "1.2.1" returns false here without looking at the remaining segment.
                        if (i == values.size - 1) {
                            return false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("KtAppUtils", "服务器版本号有异常")
            return false
        }

        return false
    }

    /**
     * Accepts exactly 11 characters, all ASCII digits. Each failure shows its own long toast, so
     * callers only need to check the Boolean.
     */
    fun isPhoneNumber(phone: String, context: Context): Boolean {
        val p: Pattern
        if (phone.length != 11) {
            Toast.makeText(context, R.string.phone_number_length_wrong, Toast.LENGTH_LONG).show()
            return false
        }
        // The * quantifier would also match an empty string, but the length check above has
        // already required 11 characters.
        p = Pattern.compile("[0-9]*")
        val m = p.matcher(phone)
        if (!m.matches()) {
            Toast.makeText(context, R.string.phone_number_error, Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    /**
     * Builds a context whose locale comes from the language_select preference: "zh_simple" gives
     * Simplified Chinese and "en" gives English. Any other value, including a missing key, gives
     * an empty locale, or Simplified Chinese when Rom.isEmui() returns true. The returned context
     * must be used for the change to take effect.
     */
    fun switchLanguage(context: Context): Context {
        val resources = context.resources
        val configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val sharedPreferences =
                context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            val language = sharedPreferences.getString("language_select", "")
            if (language == "zh_simple") {
                configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
            } else if (language == "en") {
                configuration.setLocale(Locale.ENGLISH)
            } else {
                if (!Rom.isEmui()) {
                    configuration.setLocale(Locale(""))
                } else {
                    configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                }
            }
        } else {
            // Below API 24, the deprecated locale field is set and the Resources object is also
            // updated in place, in addition to creating the configuration context.
            val dm = resources.displayMetrics
            val language = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                .getString("language_select", "")
            if (language == "zh_simple") {
                configuration.locale = Locale.SIMPLIFIED_CHINESE
            } else if (language == "en") {
                configuration.locale = Locale.ENGLISH
            } else {
                if (!Rom.isEmui()) {
                    configuration.locale = Locale("", "")
                } else {
                    configuration.locale = Locale.SIMPLIFIED_CHINESE
                }
            }
            resources.updateConfiguration(configuration, dm)
        }

        return context.createConfigurationContext(configuration)
    }

    /**
     * 版本更新
     *
     */
    private fun updateCheck(
        data: String?,
        downloadUrl: String?,
        context: Context,
        isInHomeActivity: Boolean,
        shouldLogout: Boolean
    ) {
        if (data == null) {
            Toast.makeText(
                context,
                context.getString(R.string.not_find_new_version),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val sdkVersion =
            ServiceFactory.getInstance().options.sdkVersion
        // If sdkVersion is null, the comparison is skipped and the update prompt is always shown.
        if (sdkVersion != null && !compareVersion(data, sdkVersion)) {
            if (!isInHomeActivity) {
                Toast.makeText(
                    context,
                    context.getString(R.string.is_newest_version),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        val sp = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
        val spEditor = sp.edit()

        // spEditor is shared by both button handlers below. A download resets last_cancel_time to
        // 0, and a cancel on the home screen stores the current time for updateNewestVersion to
        // check.
        if (!shouldLogout) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(context.getString(R.string.find_new_version) + data)
            val appName = "qmessages"
            builder.setPositiveButton(context.getString(R.string.update_version)) { dialog, _ ->
                if (!isServiceRunning(context, "com.syvonix.finochat.services.UpdateVersionService")) {
                    val intent = Intent(context, UpdateVersionService::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("appname", appName)
                    intent.putExtra("downloadUrl", downloadUrl)
                    context.startService(intent)
                    Toast.makeText(
                        context,
                        context.getString(R.string.start_download_newest_version),
                        Toast.LENGTH_SHORT
                    ).show()
                    spEditor.putLong("last_cancel_time", 0)
                    spEditor.commit()
                } else {
                    Toast.makeText(
                        context,
                        R.string.repeat_operation_remind,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            builder.setNegativeButton(context.getString(R.string.fc_cancel)) { dialog, _ ->
                dialog.dismiss()
                if (isInHomeActivity) {
                    spEditor.putLong("last_cancel_time", System.currentTimeMillis())
                    spEditor.commit()
                }
            }
            builder.show()
        } else {
            val appName = "qmessages"
            val intent = Intent(context, UpdateVersionService::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("appname", appName)
            intent.putExtra("downloadUrl", downloadUrl)
            context.startService(intent)
            Toast.makeText(
                context,
                context.getString(R.string.start_download_newest_version),
                Toast.LENGTH_SHORT
            ).show()
            spEditor.putLong("last_cancel_time", 0)
            spEditor.commit()
            ServiceFactory.getInstance().accountManager.logout()
        }
    }

    /**
     * Returns true when any running service's class name equals serviceName. Since API 26,
     * getRunningServices returns only the caller's own services, which still covers this app's
     * download service.
     */
    private fun isServiceRunning(context: Context, serviceName: String?): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServiceInfos = activityManager
            .getRunningServices(Integer.MAX_VALUE)

        if (runningServiceInfos == null || runningServiceInfos.size == 0) {
            return false
        }
        for (serviceInfo in runningServiceInfos) {
            if (serviceName == serviceInfo.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * 校验最新版本
     *
     * @param context : 关联用的上下文，对话框所在的activity
     */
    fun startDownloadNewVersion(
        context: Context,
        isInHomeActivity: Boolean,
        shouldLogout: Boolean
    ) {
        // The outer try only catches exceptions raised while building and enqueuing the request,
        // such as an invalid URL. Errors inside the callbacks are not caught by it.
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
            val apiURL: String = AppUtils.getApiURL(context)
            val path: String
            // The version endpoint is fixed to the first host whenever the configured API URL
            // contains it. For any other URL, the same path is appended to AppUtils.getApiURL.
            if (apiURL.contains("prod.api-host.example")) {
                path = "https://prod.api-host.example" + "/qm/version/control/get?platform=ANDROID&application=QM"
            } else {

                // For a URL containing the second host, a manual check only toasts "not found" and
                // sends no request, and a home-screen check silently queries that host as well.
                if (!isInHomeActivity && apiURL.contains("test.api-host.example")){
                    UiThreadUtil.runOnUiThread {
                        Toast.makeText(
                            context,
                            context.getString(R.string.not_find_new_version),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }
                path = AppUtils.getApiURL(context) + "/qm/version/control/get?platform=ANDROID&application=QM"
            }
            val request = Request.Builder().url(path).build()
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.d("KtAppUtils", "get 失败")
                    // Home-screen checks run in the background, so network errors there are not
                    // shown to the user.
                    if (!isInHomeActivity) {
                        UiThreadUtil.runOnUiThread {
                            Toast.makeText(
                                context,
                                R.string.network_exception,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                override fun onResponse(call: Call?, response: Response) {
                    // string() reads the whole body and closes it. A null body toasts "not found"
                    // even on the home screen.
                    val body = response.body()?.string()
                    if (body == null) {
                        UiThreadUtil.runOnUiThread({
                            Toast.makeText(
                                context,
                                context.getString(R.string.not_find_new_version),
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                        return
                    }
                    val gson = Gson()
                    var map = HashMap<String, Any?>()
                    // If parsing fails, map stays empty, so the result lookup below is null and
                    // the response is treated as "already newest".
                    try {
                        map = gson.fromJson(body, map.javaClass)
                    } catch (e: Exception) {
                        Log.e("版本更新", "服务器返回数据错误")
                    }

                    if (map["result"] == null) {
                        UiThreadUtil.runOnUiThread({
                            if (!isInHomeActivity) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.is_newest_version),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                        return
                    }
                    val resultMap = map["result"] as Map<*, *>
                    // updateCheck shows dialogs and toasts, so it is posted to the UI thread
                    // rather than run on the OkHttp callback thread.
                    UiThreadUtil.runOnUiThread({
                        updateCheck(
                            resultMap["latestVersion"]?.toString(),
                            resultMap["downloadUrl"]?.toString(),
                            context, isInHomeActivity, shouldLogout
                        )
                    })
                }
            })
        } catch (e: Exception) {
            Log.d("KtAppUtils", context.getString(R.string.network_error))
        }
    }

    /**
     * Starts a version check without forced logout. On the home screen, a cancel stored within the
     * last 24 hours suppresses the check. A manual check (isInHomeActivity false) always runs.
     */
    fun updateNewestVersion(context: Context, isInHomeActivity: Boolean) {
        if (isInHomeActivity) {
            val sp = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
            val lastCancel = sp.getLong("last_cancel_time", 0)
            val now = System.currentTimeMillis()
            val distanceTime = now - lastCancel
            //1天内取消过则不再提示
            if (!java.lang.Long.valueOf(lastCancel).equals(0)) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms. When no cancel was stored, lastCancel is 0
                // and distanceTime equals the current epoch milliseconds, which is far above a
                // day, so the check goes ahead.
                if (distanceTime < 1000L * 60 * 60 * 24) {
                    return
                }
            }
        }

        startDownloadNewVersion(context, isInHomeActivity, false)
    }

    fun changeWindowAlpha(alpha: Float, activity: Activity) {
        // The modified attributes must be assigned back to the window for the new alpha to take
        // effect. Values run from 0 (fully transparent) to 1 (opaque).
        val lp = activity.window.attributes
        lp.alpha = alpha//当前的透明度
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        activity.window.attributes = lp
    }

    /**
     * Downloads and decodes an image synchronously, so it must not run on the main thread, where
     * Android raises NetworkOnMainThreadException. It returns null on any IOException (including a
     * malformed or null URL) or when the data cannot be decoded.
     */
    fun netPicToBmp(textUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            Log.d("FileUtil", textUrl)
            val url = URL(textUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val input = conn.inputStream
            val decoded = try {
                // use closes the input stream even if decoding throws, and the finally block
                // always disconnects the connection.
                input.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
            if (decoded != null) {
                // Passing the full width and height with a null matrix keeps the image at its
                // decoded size. The final true only affects filtering when a matrix is given.
                bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, null, true)
            }
        } catch (e: IOException) {
            Log.d("KtAppUtils", "error = " + e.localizedMessage)
        }

        return bitmap
    }
}
