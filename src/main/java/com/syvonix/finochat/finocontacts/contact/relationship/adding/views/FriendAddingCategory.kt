/*
 * A menu screen offering ways to add contacts: keyword search, QR scanning, showing one's own QR
 * code, and federation search. The first three entries are click streams throttled so that repeat
 * taps within 2 seconds are dropped. Once the activity is created, a coroutine fetches the
 * federation config. It shows the federation entry only when a non-empty config comes back.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.views

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.federationSearchApi
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.QrCodeScanActivity
import com.syvonix.finochat.modules.common.TipsActivity

import com.jakewharton.rxbinding2.view.RxView

import kotlinx.android.synthetic.main.finocontacts_activity_adding_category.*

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.startActivity

class FriendAddingCategory : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_adding_category)
        initToolBar(toolbar)
        RxView.clicks(searchContainer).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            FriendAddingActivity.start(this)
        }
        
        RxView.clicks(scanContainer).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            val intent = Intent(this, QrCodeScanActivity::class.java)
                .putExtra("EXTRA_BROWSER", false)
            startActivity(intent)
        }

        RxView.clicks(myQrCodeContainer).throttleFirst(2, TimeUnit.SECONDS).subscribe {
            // Opens the own-QR-code screen by ARouter route path, so the target is resolved at
            // runtime, not by class.
            ARouter.getInstance().build("/finomine/qrCodeActivity").navigation(this)
        }

        lifecycleScope.launchWhenCreated {
            // Any exception becomes null, so a failed request hides the federation entry just as
            // an empty config does.
            val federationConfigs = try { federationSearchApi.federationConfig() } catch (e: Exception) { null }
            llSearchFederation.visibility = if (federationConfigs == null || federationConfigs.config.isEmpty()) View.GONE else View.VISIBLE
            // This tip listener is attached only after the config request finishes.
            externalContactTip.setOnClickListener {
                startActivity<TipsActivity>(
                    "title" to getString(R.string.external_contacts),
                    "text" to getString(R.string.external_contact_tip)
                )
            }
        }

        // Attached at once, independent of the config request; taps reach it only while the entry
        // is visible.
        llSearchFederation.setOnClickListener {
            startActivity<FriendAddingFederationActivity>()
        }
    }

}
