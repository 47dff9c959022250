/*
 * Checks and requests the permission to draw overlay windows. checkPermission chooses the check by
 * API level. From 23 up it uses Settings.canDrawOverlays. From 19 to 22 it calls
 * AppOpsManager.checkOp by reflection on op 24. Below 19 it treats the permission as granted. The
 * request overloads open the system overlay settings page with startActivityForResult, and the
 * caller reads the outcome in onActivityResult under the same request code.
 */
package com.syvonix.finochat.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.provider.Settings

import com.syvonix.finochat.services.ServiceFactory

import java.lang.reflect.Method

object FloatWindowPermissionHelper {
    const val TAG = "FloatWindowPermission"
    /**
     * Request code used by the one-argument overload; onActivityResult must compare against this
     * value to recognise the reply.
     */
    const val REQUEST_CODE = 1111

    fun checkPermission(context: Context): Boolean {
        // Example: on API 21 the first branch fails, so the app-ops path decides the result.
        val permission: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays(context)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkFloatWindowPermission(context)
        } else {
            true
        }
        Log.i(TAG, "悬浮窗权限 ：SDK_VERSION -> ${Build.VERSION.SDK_INT}, 是否允许 -> $permission")
        return permission
    }

    /**
     * 调到悬浮窗设置页面
     */
    fun toOverLayPermissionActivity(activity: Activity) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // The package URI comes from the application context held by the session manager, not from
        // the passed activity.
        intent.data = Uri.parse("package:${ServiceFactory.getInstance().sessionManager.getApplicationContext().packageName}")
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * 调到悬浮窗设置页面
     * 有时需要重写onActivityResult做上层业务处理
     */
    fun toOverLayPermissionActivity(activity: Activity,requestCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.data = Uri.parse("package:${ServiceFactory.getInstance().sessionManager.getApplicationContext().packageName}")
        // The result comes back under the caller's own code instead of REQUEST_CODE.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Android6.0及以上，是否允许绘制悬浮窗
     */
    private fun canDrawOverlays(context: Context): Boolean {
        return try {
            // Any exception is logged and reported as not allowed.
            Settings.canDrawOverlays(context)
        } catch (e: Exception) {
            Log.i(TAG, "FloatWindowPermissionHelper - Settings.canDrawOverlays :  $e")
            false
        }
    }

    /**
     * Android4.4 ~ 5.1
     */
    private fun checkFloatWindowPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOp(context, 24) // OP_SYSTEM_ALERT_WINDOW = 24;
        }
        return true
    }

    @SuppressLint("ServiceCast")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun checkOp(context: Context, op: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            try {
                // checkOp(int, int, String) is looked up by reflection and compared with
                // MODE_ALLOWED. Any lookup, invoke or cast failure is logged, and the method then
                // falls through to false.
                val method: Method = AppOpsManager::class.java.getDeclaredMethod("checkOp", Int::class.java, Int::class.java, String::class.java)
                val result = method.invoke(manager, op, Binder.getCallingUid(), context.packageName) as Int
                return AppOpsManager.MODE_ALLOWED == result
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        } else {
            Log.e(TAG, "Below API 19 cannot invoke!")
        }
        return false
    }
}
