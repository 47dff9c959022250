/*
 * Full-screen dialog with a transparent background that shows a message, which can be changed
 * before or after it is shown.
 */
package com.syvonix.utility.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.syvonix.utility.R

class LoadingDialog(context: Context, msg: String) : Dialog(context) {

    var message: String = msg
        set(value) {
            field = value
            // Before onCreate the layout is not set, so nothing is found here, and onCreate
            // applies the stored message later.
            findViewById<TextView?>(R.id.tvMessage)?.text = value
        }

    override fun onBackPressed() {
        super.onBackPressed()
        // With cancelable false, the base onBackPressed does not cancel. This explicit dismiss
        // still closes the dialog on back, without a cancel callback.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Outside taps do not close it.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.fc_util_dialog_loading)
        setCancelable(false)
        findViewById<TextView?>(R.id.tvMessage)?.text = message
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
    }

    fun show(message: String) {
        this.message = message
        show()
    }
}
