/*
 * Shows a help screen with a title from the intent, optional HTML text and an optional custom view
 * registered in advance. registerTip stores a layout and bind callback under a key in a map shared
 * across the process. Registration has to happen before the activity is started with that key in
 * its tip extra. onCreate then inflates the layout into the container and passes the new view to
 * the callback.
 */
package com.syvonix.finochat.modules.common

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdkcommon.R

class TipsActivity : BaseActivity() {

    companion object {

        private val tips = mutableMapOf<String, Pair<Int, (View) -> Unit>>()

        fun registerTip(key: String, @LayoutRes layout: Int, bind: (View) -> Unit) {
            // Registering the same key again replaces the earlier layout and callback.
            tips[key] = layout to bind
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tips)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = intent.getStringExtra("title")

        val text = intent.getStringExtra("text")
        if (!text.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tips).text = Html.fromHtml(text)
        }

        // An unregistered or missing key leaves the container with no custom view. A found layout
        // is inflated against the container, added to it, and only then passed to its bind
        // callback.
        val tip = tips[intent.getStringExtra("tip") ?: ""]
        if (null != tip) {
            LayoutInflater.from(this).inflate(tip.first, findViewById<FrameLayout>(R.id.container), false).also {
                findViewById<FrameLayout>(R.id.container).addView(it)
                tip.second(it)
            }
        }
    }
}
