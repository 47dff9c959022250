/*
 * Full screen viewer for a single MediaViewerData item, shown in a ViewPager. Its
 * MediaViewerAdapter gets the item and a view type that marks it as a user or room avatar. The
 * start helper passes both as intent extras. When a source view is given, it opens the screen with
 * a shared element scene transition named by the share_element string. onCreate makes the system
 * bars see-through and hides the status bar after a short delay, and onBackPressed shows it again
 * before leaving.
 */
package com.syvonix.finochat.modules.common

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.adapter.MediaViewerAdapter
import com.syvonix.finochat.sdkcommon.R

import org.jetbrains.anko.dip

class MediaViewerActivity : BaseActivity() {

    companion object {

        const val EXTRA_MEDIA_DATA = "MEDIA_DATA"
        const val EXTRA_VIEW_TYPE = "VIEW_TYPE"

        const val VIEW_TYPE_USER_AVATAR = 1
        const val VIEW_TYPE_ROOM_AVATAR = 2

        @JvmOverloads
        fun start(
            activity: Activity,
            data: MediaViewerData,
            viewType: Int,
            shareElement: View? = null
        ) {
            // The data is put as Parcelable so onCreate can read it back with getParcelableExtra.
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_MEDIA_DATA, data as android.os.Parcelable)
                .putExtra(EXTRA_VIEW_TYPE, viewType)

            // The shared element transition is skipped on this device model
            if (shareElement != null && Build.MODEL.trim() != "M6 Note") {
                val content = activity.getString(R.string.share_element)
                val bundle =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, shareElement, content).toBundle()

                ContextCompat.startActivity(activity, intent, bundle)
            } else {
                activity.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.TRANSPARENT
        }

        setContentView(R.layout.fc_activity_media_viewer)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // A missing view type falls back to VIEW_TYPE_USER_AVATAR.
        val data = intent.getParcelableExtra<MediaViewerData>(EXTRA_MEDIA_DATA)
        val viewType = intent.getIntExtra(EXTRA_VIEW_TYPE, VIEW_TYPE_USER_AVATAR)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // The adapter gets a one-element list, so the pager always has a single page at index 0;
        // pageMargin converts 16 dp to pixels.
        viewPager.adapter = MediaViewerAdapter(this, listOf(data), viewType)
        viewPager.currentItem = 0
        viewPager.pageMargin = dip(16)

        // The status bar is hidden 200 milliseconds after this line runs, not at once.
        viewPager.postDelayed({
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }, 200)
    }

    override fun onBackPressed() {
        // Clears the fullscreen flag set in onCreate so the status bar is back before the activity
        // finishes.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

        super.onBackPressed()
    }

    override fun slideBackDisable(): Boolean {
        return true
    }
}
