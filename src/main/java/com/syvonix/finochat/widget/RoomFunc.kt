/*
 * Builds the chat input function panel: a vertical layout holding a 200dp ViewPager above a
 * centered circle page indicator. createItems supplies the album, camera and video entries, plus a
 * file entry when the room menu config enables it. FuncPagerAdapter pages these items, and a
 * tapped item's FuncType is passed to the caller's listener. The indicator is bound to the pager
 * only after the adapter is set.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.components.view.setPadding
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory

import com.viewpagerindicator.CirclePageIndicator

import org.jetbrains.anko.dip

fun createNoticeFuncView(
        context: Context,
        itemClickListener: (FuncType) -> Unit
): View {
    return LinearLayout(context).apply {
        setPadding(context.dip(10))
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(ViewPager(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dip(200))
        })
        addView(CirclePageIndicator(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            isCentered = true
            radius = context.dip(4).toFloat()
            strokeWidth = 0f
            fillColor = Color.parseColor("#8b8b8b")
            pageColor = Color.parseColor("#cdcdcd")
        })
        // Children are fetched by index, so this relies on the addView order above: pager at 0,
        // indicator at 1.
        val viewPager = getChildAt(0) as ViewPager
        val pageIndicatorView = getChildAt(1) as CirclePageIndicator

        viewPager.adapter = FuncPagerAdapter(createItems(context)) {
            itemClickListener(it.type)
        }

        // Binding must follow the adapter assignment, because the indicator library rejects a
        // ViewPager without an adapter.
        pageIndicatorView.setViewPager(viewPager)
    }
}

private fun createItems(context: Context): List<FuncItem> {
    return mutableListOf<FuncItem>().apply {
        // This local three-argument helper wraps its values in a FuncItem. The inner call resolves
        // to MutableList.add because that one takes a single argument.
        fun add(type: FuncType, iconRes: Int, funcName: String) {
            add(FuncItem(type, iconRes, funcName))
        }

        add(FuncType.ALBUM, R.drawable.sdk_chat_input_album, context.getString(R.string.album))
        add(FuncType.CAMERA, R.drawable.sdk_chat_input_camera, context.getString(R.string.take_picture))
        add(FuncType.CAMERA_VIDEO, R.drawable.sdk_chat_input_video, context.getString(R.string.take_video))
        // The list has three items, or four when the config's roomMenu.file flag is true.
        if (ServiceFactory.getInstance().options.appConfig.roomMenu.file) {
            add(FuncType.FILE, R.drawable.sdk_chat_input_files, context.getString(R.string.file))
        }
    }
}
