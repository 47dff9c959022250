/*
 * A static screen about end-to-end encrypted chat. It inflates its layout, hands the toolbar to
 * the base activity's setup and sets the e2ee title.
 */
package com.syvonix.finochatmessage.detail.view

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochatmessage.R

/**
 * RoomEncryption 加密聊天
 */
class RoomEncryptionIntroductionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_room_encryption_introduction)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.fc_e2ee)
    }
}
