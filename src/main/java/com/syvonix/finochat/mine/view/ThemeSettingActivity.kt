/*
 * Lists the theme keys from ThemeKit and lets the user pick one. The chosen key lives in a local
 * variable shared by the bind and click lambdas. A click updates it, rebinds the rows so the check
 * mark moves, stores the key in Preferences, and sends a local "THEME_CHANGED" broadcast. The
 * activity is then recreated after a short delay.
 */
package com.syvonix.finochat.mine.view

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.graphics.tint
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.baseAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.view.setPadding
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.repository.ThemeKit
import com.syvonix.utility.utils.attrColor
import org.jetbrains.anko.dip

class ThemeSettingActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fc_theme_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.finomine_theme_setting)

        val rvThemes = findViewById<RecyclerView>(R.id.rvThemes)
        rvThemes.layoutManager = LinearLayoutManager(rvThemes.context)
        rvThemes.addItemDecoration(rvThemes.context.dividerItemDecoration())
        // Both lambdas below capture this; it starts as the current theme, so the check mark first
        // appears on the active row.
        var selected = ThemeKit.currentTheme
        val adapter = rvThemes.baseAdapter<String> {
            // Rows are plain TextViews built in code rather than inflated; each fills the width
            // and uses the click selector drawable as its background.
            item({ parent ->
                TextView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    background =
                        ContextCompat.getDrawable(this@ThemeSettingActivity, R.drawable.selector_click)!!
                    setPadding(dip(16))
                    setTextColor(ContextCompat.getColor(this@ThemeSettingActivity, android.R.color.black))
                    textSize = 17F
                }
            }, { v ->
                object : BaseAdapter.ViewHolder(v) {
                    // The holder's text field is just the row view itself cast back to TextView.
                    val text: TextView = itemView as TextView
                }
            }, { t, _ ->
                text.text = t
                // The selected theme shows a tinted check mark at the end
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null,
                    if (t == selected) ContextCompat.getDrawable(
                        this@ThemeSettingActivity,
                        R.drawable.map_select
                    )!!.tint(
                        attrColor(
                            R.attr.TP_color_normal
                        )
                    ) else null, null
                )
            }, onClick = { t, _ ->
                selected = t
                notifyDataSetChanged()
                Preferences.currentThemeKey = t
                LocalBroadcastManager.getInstance(this@ThemeSettingActivity)
                    .sendBroadcast(Intent("THEME_CHANGED"))
                rvThemes.postDelayed({
                    // Recreation waits 500 ms, so the moved check mark shows briefly before the
                    // activity is rebuilt.
                    recreate()
                }, 500)
            })
        }
        rvThemes.adapter = adapter

        // Rows follow the key order of ThemeKit.themeMap, and an empty map leaves the list blank.
        adapter.setData(ThemeKit.themeMap.keys.toList())
    }

}
