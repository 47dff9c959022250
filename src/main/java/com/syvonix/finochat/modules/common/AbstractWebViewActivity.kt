/*
 * Base for screens that host a WebViewFragment inside the fragment container layout, with extra
 * window and toolbar styling for web pages. Global web view options from ServiceFactory decide
 * full screen mode and whether the toolbar is hidden. The EXTRA_THEME intent extra picks a light
 * or dark toolbar. The hosted fragment always comes from onCreateFragment here, which the parent's
 * initFragment calls with the EXTRA_ARGS bundle, and the reference it keeps is cleared in
 * onDestroy.
 */
package com.syvonix.finochat.modules.common

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.syvonix.finochat.components.graphics.tint
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor

abstract class AbstractWebViewActivity : FragmentContainerActivity() {

    protected var webViewFragment: WebViewFragment? = null

    /**
     * The full screen window features are set before super.onCreate because the parent calls
     * setContentView there, and window features have to be requested before content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (ServiceFactory.getInstance().options.finoWebView.isWebFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(null)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        super.onCreate(savedInstanceState)

        // A missing extra reads as 0, which equals THEME_LIGHT; any value other than the two theme
        // constants leaves the toolbar as the layout styles it.
        when (intent.getIntExtra(EXTRA_THEME, 0)) {
            THEME_LIGHT -> {
                findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(attrColor(this, R.attr.NAV_color))
                val color = attrColor(this, R.attr.NAV_TP_color_normal)
                // mutate gives this drawable its own state, so tinting it does not change other
                // users of the same resource.
                ContextCompat.getDrawable(this, R.drawable.vector_close_widget)?.mutate()?.let { drawable ->
                    findViewById<Toolbar>(R.id.toolbar).navigationIcon = drawable.tint(color)
                }
            }
            THEME_DARK -> {
                findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.color_1d2228))
                findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(attrColor(this, R.attr.NAV_TP_color_normal))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = Color.BLACK
                }
                ContextCompat.getDrawable(this, R.drawable.vector_close_widget)?.mutate()?.let {
                    findViewById<Toolbar>(R.id.toolbar).navigationIcon = it.tint(Color.WHITE)

                }
            }
        }

        // This is checked after theming, so a hidden toolbar is still styled but is not shown.
        if (ServiceFactory.getInstance().options.finoWebView.isHideWebTitle) {
            findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        }
    }

    /**
     * Ignores the parent's fragment name and route extras and always builds a WebViewFragment with
     * the given arguments; webViewFragment is stored only when this method runs.
     */
    override fun onCreateFragment(savedInstanceState: Bundle?, arguments: Bundle?): Fragment {
        return WebViewFragment().also {
            webViewFragment = it
            it.arguments = arguments
        }
    }

    override fun onDestroy() {
        webViewFragment = null
        super.onDestroy()
    }

    companion object {
        const val THEME_LIGHT = 0
        const val THEME_DARK = 1

        const val EXTRA_THEME = "EXTRA_THEME"
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_MSG_CONTENT = "EXTRA_MSG_CONTENT"
        const val EXTRA_MSG_TYPE = "EXTRA_MSG_TYPE"
        const val EXTRA_POST_URL = "EXTRA_POST_URL"
        const val EXTRA_WEB_APP = "EXTRA_WEB_APP"
        const val EXTRA_FEEDBACK_IMAGE_URI = "EXTRA_FEEDBACK_IMAGE_URI"
        const val EXTRA_RESOURCE_ID = "EXTRA_RESOURCE_ID"

        const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"

        const val EXTRA_IS_FROM_ROOM = "EXTRA_IS_FROM_ROOM"
    }
}
