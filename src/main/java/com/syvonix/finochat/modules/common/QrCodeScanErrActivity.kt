/*
 * Shows a plain error screen for a failed scan with only a toolbar; callers open it through start,
 * which launches it from the activity they pass in.
 */
package com.syvonix.finochat.modules.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdkcommon.R

class QrCodeScanErrActivity : BaseActivity() {

  companion object {
    fun start(activity: Activity) {
      activity.startActivity(Intent(activity, QrCodeScanErrActivity::class.java))
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_qrcode_scan_err)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    initToolBar(toolbar)
  }
}
