package com.syvonix.finoapplet.view

import android.os.Bundle

import com.syvonix.finoapplet.R
import com.syvonix.finochat.modules.base.BaseActivity

/**
 * The web apps (route /finoapplet/webAppsActivity, the apps drawer's "more"): the work tab's list, WebAppsFragment,
 * under the toolbar and title that the fragment looks up in its activity.
 */
class WebAppsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fino_applet_activity_web_apps_host)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, WebAppsFragment()).commit()
        }
    }
}
