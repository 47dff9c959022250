/*
 * Helpers for Android views: they switch status layouts, render a view to a bitmap, turn off tab
 * and pager input, throttle clicks, widen touch targets and style backgrounds. Some helpers reach
 * into widget internals. They use reflection to get at the bottom navigation shifting flag and the
 * bottom sheet adapter. The tab helpers assume that the first child of a TabLayout is its tab
 * strip. getChildren gives a list of child views, which both the bottom navigation and the tab
 * helpers use.
 */
package com.syvonix.finochat.components.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.FutureTask
import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.sdkcommon.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.tabs.TabLayout

import java.util.concurrent.TimeUnit

import io.reactivex.Observable

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.gallarel.androidsdk.util.Log

/**
 * Empty wins over loading, so showStatus(true, true) shows the empty layout; the success layout
 * shows only when both flags are false.
 */
fun StatusLayoutManager.showStatus(showEmpty: Boolean, showLoading: Boolean = false) {
    if (showEmpty) {
        showEmptyLayout()
    } else if (showLoading) {
        showLoadingLayout()
    } else {
        showSuccessLayout()
    }
}

/**
 * The bitmap takes its size from the last measured dimensions, so the view must be measured first.
 * The white fill gives uncovered areas a set colour, since RGB_565 has no alpha. A scale of 1 or
 * below zero returns the full size; any other scale multiplies and truncates, e.g. 300x201 at 0.5
 * gives 150x100.
 */
fun View.getBitmap(scale: Float = 1f, bitmapConfig: Bitmap.Config = Bitmap.Config.RGB_565): Bitmap? {
    var bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, bitmapConfig)
    if (bitmap != null) {
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        draw(canvas)
        if (bitmap != null) {
            if (scale == 1f || scale < 0) {
                return bitmap
            }
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            if (bitmapWidth == 0 || bitmapHeight == 0) {
                return bitmap
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmapWidth * scale).toInt(), (bitmapHeight * scale).toInt(), false)
        }
    }
    return bitmap
}

@Throws(IllegalAccessException::class)
/**
 * A copy of the view's drawing cache, read on the main thread, so a saving thread can call it.
 */
fun Activity.copyOfDrawingCache(view: View): Bitmap? = FutureTask<Bitmap?> {
    view.isDrawingCacheEnabled = true
    val cache = view.drawingCache
    cache?.copy(cache.config, false).also { view.isDrawingCacheEnabled = false }
}.also { runOnUiThread(it) }.get()

fun View.getPadding(): Int {
    throw IllegalAccessException()
}

/**
 * The same pixel value goes on all four sides.
 */
fun View.setPadding(padding: Int) {
    setPadding(padding, padding, padding, padding)
}

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode() {
    val menuView = getChildAt(0) as BottomNavigationMenuView
    try {
        val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftingMode.isAccessible = true
        shiftingMode.setBoolean(menuView, false)
        for (view in menuView.getChildren()) {
            val item = view as BottomNavigationItemView
            item.setShifting(false)
            item.setChecked(item.itemData.isChecked)
        }
    } catch (e: NoSuchFieldException) {
    }
}

/**
 * The list is new, so adding or removing decorations later does not change it.
 */
fun RecyclerView.getItemDecorations(): List<RecyclerView.ItemDecoration> {
    val itemCount = itemDecorationCount
    val items = ArrayList<RecyclerView.ItemDecoration>(itemCount)
    for (i in 0 until itemCount) {
        items.add(getItemDecorationAt(i))
    }
    return items
}

/**
 * This is a snapshot in index order, and later child changes are not reflected.
 */
fun ViewGroup.getChildren(): List<View> {
    val childCount = childCount
    val children = ArrayList<View>(childCount)
    for (i in 0 until childCount) {
        children.add(getChildAt(i))
    }
    return children
}

@Throws(IllegalAccessException::class)
fun ViewPager.isPagingEnabled(): Boolean {
    throw IllegalAccessException()
}
/**
 * Passing true clears every touch listener on the pager, not just the one this method set.
 */
fun ViewPager.setPagingEnabled(enabled: Boolean) {
    // Consuming every touch event keeps the pager from swiping
    setOnTouchListener(if (enabled) null else View.OnTouchListener { _, _ -> true })
}

/**
 * True only if the strip is enabled and all tabs are clickable; an enabled strip with no tabs also
 * gives true.
 */
fun TabLayout.isEnableSwitch(): Boolean {
    val tabStrip = getChildren()[0] as LinearLayout
    if (!tabStrip.isEnabled) {
        return false
    }
    return tabStrip.getChildren().all { it.isClickable }
}

fun TabLayout.setEnableSwitch(enable: Boolean) {
    val tabStrip = getChildren()[0] as LinearLayout
    tabStrip.isEnabled = enable
    tabStrip.getChildren().forEach { it.isClickable = enable }
}

/**
 * The layout must hold an ImageView with id image and a TextView with id text. It is inflated
 * without a parent.
 */
fun emptyLayout(context: Context, imageRes: Int, text: String, layoutRes: Int = R.layout.layout_empty): View {
    val view = LayoutInflater.from(context).inflate(layoutRes, null)
    view.findViewById<ImageView>(R.id.image).setImageResource(imageRes)
    view.findViewById<TextView>(R.id.text).apply {
        this.text = text
    }
    return view
}

/**
 * throttleFirst passes the first click and drops the rest for the interval, e.g. taps at 0, 400
 * and 1200 ms emit at 0 and 1200.
 */
fun View.noMoreClick(interval: Long = 1000): Observable<Any> {
    return com.jakewharton.rxbinding2.view.RxView.clicks(this).throttleFirst(interval, TimeUnit.MILLISECONDS)
}

fun View.enlargeTouchArea(
        left: Int = 20,
        top: Int = 20,
        right: Int = 20,
        bottom: Int = 20) {
    // Posting defers reading the hit rect until after layout. The rect is in parent coordinates,
    // and the parent must be a View or the cast throws.
    val parentView = parent as View
    parentView.post {
    val rect = Rect()
    // 方法getHitRect能够获取视图的可触摸区域。单位是像素。
    getHitRect(rect)
    rect.left -= left
    rect.top -= top
    rect.right += right
    rect.bottom += bottom

    // 保证代码在UI线程运行
    // 通过代码新设置一个TouchDelegate。它接收两个参数，第一个是Rect对象，表示需要扩增可触摸区域的坐标集合，第二个是一个View对象。一般情况下就是被扩大点击区域的视图对象。
    // A parent holds only one TouchDelegate, so enlarging a second child replaces the first. With
    // the defaults, a 40x40 view gets an 80x80 touch area.
    parentView.touchDelegate = TouchDelegate(rect, this@enlargeTouchArea)
    }
}

/**
 * The radius is in pixels, and the new shape replaces any existing background.
 */
fun View.setCornerRadius(color: Int = Color.WHITE, radius:Int = 15) {
    val shape = GradientDrawable()
    shape.setColor(color)
    shape.cornerRadius = radius.toFloat()
    background = shape
}


/**
 * Reflection reads the private adapter field and asks it to rebind its items. Exceptions are
 * logged, and a non-BaseAdapter value is skipped silently.
 */
fun com.kennyc.bottomsheet.BottomSheet.refresh() {
    try {
        val field = com.kennyc.bottomsheet.BottomSheet::class.java.getDeclaredField("adapter")
        field.isAccessible = true
        (field[this] as? BaseAdapter)?.notifyDataSetChanged()
    }catch (ex:Exception){
        Log.e("BottomSheet","refresh:",ex)
    }
}
