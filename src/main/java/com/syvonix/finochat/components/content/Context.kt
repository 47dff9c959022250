/*
 * Context extension helpers that read system dimensions, the device's Android ID and process
 * state, build explicit image-share intents, find or relaunch the app's task, start map navigation
 * and show a checked popup menu. Most are independent one-shot lookups against PackageManager,
 * ActivityManager or resources. getShareIntents and navigate both query PackageManager first and
 * only build or start intents for activities that resolve. showCheckedPopMenu ties a RecyclerView
 * list, a PopupWindow and a dimming mask together, and its dismiss listener removes the mask
 * before calling the caller's callback.
 */
package com.syvonix.finochat.components.content

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.view.addMask
import com.syvonix.finochat.model.share.ShareIntentWrapper
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.utils.FileUtils

import java.io.File

import org.jetbrains.anko.dip

/**
 * Looks up the platform dimen by name at runtime; getIdentifier returns 0 when the resource is
 * missing, so the height falls back to 0.
 */
val Context.statusBarHeight: Int
    get() {
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) {
            resources.getDimensionPixelSize(resId)
        } else {
            0
        }
    }

/**
 * Reads the theme's actionBarSize attribute, or 0 when the theme does not define it; the
 * TypedArray is recycled before returning because it is pooled.
 */
val Context.actionBarSize: Int
    get() {
        val array = obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        val size = array.getDimension(0, 0F).toInt()
        array.recycle()
        return size
    }

@SuppressLint("HardwareIds")
fun Context.androidId(): String {
    return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
}

/**
 * True only when a running process entry matches both this pid and a name equal to the package
 * name, so a process declared under another name via android:process returns false.
 */
fun Context.isMainProcess(): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val packageName = packageName
    val myPid = Process.myPid()
    for (process in manager.runningAppProcesses) {
        if (process.pid == myPid && process.processName == packageName) {
            return true
        }
    }
    return false
}

/**
 * On N and later the file is exposed as a content URI, and earlier as a file URI. Activities are
 * kept only if their class name is in names, and targets follow the order PackageManager returned
 * them in, not the order of names.
 */
fun Context.getShareIntents(filePath: String): List<ShareIntentWrapper> {
    val file = File(filePath)
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileUtils.toContentUri(this, file)
    } else {
        Uri.fromFile(file)
    }

    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
    shareIntent.type = "image/*"
    // Finds every activity that accepts an image ACTION_SEND, which the loop below narrows to the
    // three known class names.
    val resInfo = this.packageManager.queryIntentActivities(shareIntent, 0)

    val targets = arrayListOf<ShareIntentWrapper>()

    val list = ArrayList<ResolveInfo>()
    val names =
        listOf(
            "com.syvonix.finochat.share.ShareToFriendActivity",
            "com.tencent.mm.ui.tools.ShareImgUI",
            "com.tencent.mm.ui.tools.ShareToTimeLineUI"
        )

    for (resolveInfo in resInfo) {
        if (names.contains(resolveInfo.activityInfo.name)) {
            list.add(resolveInfo)
        }
    }
    for (resInfo_ in list) {
        // Each match gets its own explicit intent, so one target's class name never leaks into
        // another.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/*"
        val packageName = resInfo_.activityInfo.packageName
        intent.setClassName(packageName, resInfo_.activityInfo.name)
        // The app's own share activity uses the icon and label from PackageManager; the label
        // falls back to an empty string when null.
        if (resInfo_.activityInfo.name == "com.syvonix.finochat.share.ShareToFriendActivity") {
            val icon = packageManager.getAppIcon(packageName)
            val name = packageManager.getAppName(packageName) ?: ""
            targets.add(ShareIntentWrapper(intent, icon, name))
        }
        if (resInfo_.activityInfo.name == "com.tencent.mm.ui.tools.ShareImgUI") {
            targets.add(
                ShareIntentWrapper(
                    intent,
                    ContextCompat.getDrawable(this, R.drawable.fc_sys_ic_wechat),
                    "微信"
                )
            )
        }
        if (resInfo_.activityInfo.name == "com.tencent.mm.ui.tools.ShareToTimeLineUI") {
            targets.add(
                ShareIntentWrapper(
                    intent,
                    ContextCompat.getDrawable(this, R.drawable.fc_sys_ic_pyq),
                    "朋友圈"
                )
            )
        }
    }
    return targets
}

/**
 * Asks for only the top task and returns its base activity; any exception, such as get(0) on an
 * empty list, leaves the result null.
 */
@SuppressLint("NewApi")
fun Context.getBaseActivity(): ComponentName? {
    var baseActivity: ComponentName? = null
    try {
        (ContextCompat.getSystemService(this, ActivityManager::class.java))?.also {
            val runningTaskInfo = it.getRunningTasks(1)
            baseActivity = runningTaskInfo?.get(0)?.baseActivity
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return baseActivity
}

/**
 * Clearing the package and adding NEW_TASK with RESET_TASK_IF_NEEDED lets the intent start from a
 * non-activity context and bring the existing task forward. It returns null when there is no
 * launch intent or the lookup throws.
 */
fun Context.getBringAppUpIntent(): Intent? {
    var intent: Intent? = null
    try {
        intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.setPackage(null)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        intent = null
    }

    return intent
}

/**
 * Unlike getBringAppUpIntent, this adds CLEAR_TASK, so the existing task is wiped and the launcher
 * activity starts fresh. Nothing happens when no launch intent exists.
 */
fun Context.gotoLaunch() {
    val packageName = packageName
    packageManager.getLaunchIntentForPackage(packageName)?.let {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(it)
    }
}

fun Context.getAppVersion(): String {
    val packageInfo = packageManager.getPackageInfo(packageName, 0)
    return packageInfo.versionName
}

fun Context.getAppName(): String {
    return this.packageManager.getAppName(this.packageName)!!
}

/**
 * Tries three handlers in order: a bdapp intent URI, then an androidamap URI, then a generic geo:
 * URI, falling back only when the previous one resolves no activity. The name is URI-encoded so
 * characters such as spaces or | do not break the query. A toast is shown when none resolves.
 */
fun Context.navigate(latitude: Double, longitude: Double, name: String) {
    var intent =
        Intent.parseUri(
            "intent://map/direction?destination=latlng:$latitude,$longitude|name:${Uri.encode(name)}&mode=driving&src=FinoChat#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
            0
        )
    if (intent.resolveActivity(packageManager) == null) {
        intent =
            Intent().setData(Uri.parse("androidamap://route?sourceApplication=FinoChat&dlat=$latitude&dlon=$longitude&dname=${Uri.encode(name)}&dev=0&m=0&t=1&showType=1"))
    }
    if (intent.resolveActivity(packageManager) == null) {
        intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$latitude,$longitude?q=${Uri.encode(name)}")
            )
    }

    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        Toast.makeText(this, getString(R.string.no_map_app), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Only the row whose position equals checked is marked and given the trailing check icon, so a
 * value of -1 marks none. A tap calls onSelected with the position and then dismisses the popup.
 */
fun Context.showCheckedPopMenu(
    anchor: View,
    items: List<String>,
    checked: Int,
    onSelected: (Int) -> Unit,
    onDismiss: PopupWindow.OnDismissListener? = null
) {
    // lateinit because the click lambda refers to the popup before it is built; it is read only on
    // a tap, after the assignment below.
    lateinit var popMenu: PopupWindow
    val rv = RecyclerView(this).apply {
        background = ColorDrawable(Color.WHITE)
        layoutManager = LinearLayoutManager(context)
        val divider =
            dividerItemDecoration(context, margin = context.dip(25))
        addItemDecoration(divider)
    }
    val adapter = BaseListAdapter<String>(DiffItemCallback()).apply {
        item(R.layout.item_text_check, { item, position ->
            itemView.findViewById<CheckedTextView>(R.id.checked_textview).text = item
            itemView.findViewById<CheckedTextView>(R.id.checked_textview).isChecked =
                checked == position
            itemView.findViewById<CheckedTextView>(R.id.checked_textview)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    if (checked == position) R.drawable.notice_ic_check else 0,
                    0
                )
        }, onClick = { _, position ->
            onSelected(position)
            popMenu.dismiss()
        })
    }
    adapter.submitList(items)

    rv.adapter = adapter

    popMenu = PopupWindow(rv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        // A background drawable together with focusable lets outside touches and the back key
        // dismiss the window.
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
    }
    // The mask is added to the anchor's window, and anchor.context must be an Activity. The
    // dismiss listener removes the mask first, so every way of dismissing clears the dim before
    // onDismiss runs.
    val mask = (anchor.context as Activity)
        .addMask(anchor.windowToken, Color.parseColor("#19000000"))

    popMenu.setOnDismissListener {
        (anchor.context as Activity).windowManager.removeView(mask)
        onDismiss?.onDismiss()
    }

    // Shows the popup full width just below the anchor, aligned to its start edge.
    popMenu.showAsDropDown(anchor, 0, 0, Gravity.START)
}
