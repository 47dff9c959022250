package com.syvonix.finochat.share

import com.syvonix.finochat.share.base.ShareActivity

import com.alibaba.android.arouter.launcher.ARouter

class ShareBySecretWallActivity : ShareActivity() {

    private fun shareBySecretWall() {
        ARouter.getInstance().build("/finonetdisk/spaceSendSettingActivity")
                .also { postcard ->
                    postcard.withParcelableArrayList("sharedDataItems", sharedDataItems)
                }
                .navigation(this)

        // Finishing right after navigation keeps this activity out of the back stack.
        finish()
    }

    override fun dealIntent() {
        if (intent.type == "text/plain") {
            if (intent.clipData?.itemCount ?: 0 > 0) {
                val isNotRealFile = intent.clipData?.getItemAt(0)?.uri?.toString()?.startsWith("content://")

                if (isNotRealFile == true) {
                    shareBySecretWall()
                    return
                }
            }
        } else if (isSharedDataItemsValid()) {
            shareBySecretWall()
            return
        }
        finish()
    }
}
