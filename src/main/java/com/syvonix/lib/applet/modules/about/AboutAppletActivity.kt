package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.main.AppletRuntime
import com.syvonix.lib.applet.page.view.NavigationBar
import org.jetbrains.anko.dip

/**
 * About the running applet (from its more menu): its avatar, name, version and description.
 */
class AboutAppletActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appInfo = AppletRuntime.getFinAppInfo()
        title = appInfo?.appTitle
        val avatar = ImageView(this)
        AppletRuntime.loadAvatar(this, avatar, 5)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(NavigationBar(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(avatar, LinearLayout.LayoutParams(dip(64), dip(64)).apply { topMargin = dip(40) })
            addView(TextView(context).apply {
                text = appInfo?.appTitle.orEmpty()
                textSize = 18f
                setPadding(0, dip(12), 0, 0)
            })
            addView(TextView(context).apply {
                text = appInfo?.appVersion.orEmpty()
                setPadding(0, dip(4), 0, 0)
            })
            addView(TextView(context).apply {
                text = appInfo?.appDescription.orEmpty()
                setPadding(dip(24), dip(20), dip(24), 0)
            })
        })
    }
}
