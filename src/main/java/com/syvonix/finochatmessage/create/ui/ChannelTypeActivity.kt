/*
 * Lets the user pick one of three channel types and returns its name to the caller in the
 * "channelType" extra with RESULT_OK. The current type arrives in the same extra. Its position in
 * ChannelType.values() becomes selected, which indexes both the check icons and the clickable
 * rows, so both lists must keep the enum's order.
 */
package com.syvonix.finochatmessage.create.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import org.jetbrains.anko.alert

class ChannelTypeActivity : BaseActivity() {

    /**
     * Index shared by the icon list, the row array and ChannelType.values(): 0 public, 1 private,
     * 2 share.
     */
    private var selected = 0
    private var changed = false

    /**
     * Puts the type name for the current index under "channelType" and closes the screen.
     */
    private fun select() {
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(
                "channelType",
                ChannelType.valueOf(selected).name
            )
        )
        finish()
    }

    /**
     * Only the icon at the selected index stays visible; for example, selected = 1 shows
     * private_icon and hides the other two.
     */
    private fun showSelectStatus() {
        listOf<ImageView>(
            findViewById(R.id.public_icon),
            findViewById(R.id.private_icon),
            findViewById(R.id.share_icon)
        ).forEachIndexed { index, imageView ->
            imageView.visibility = if (index == selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * When changed is set, a dialog asks whether to save: OK returns the current selection through
     * select, and No runs the default back handling, which closes without setting a result.
     */
    override fun onBackPressed() {
        if (changed) {
            alert {
                message = "是否保存修改?"
                positiveButton(android.R.string.ok) { select() }
                negativeButton(android.R.string.no) { super.onBackPressed() }
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_type)
        initToolBar(findViewById<Toolbar>(R.id.toolbar))
        val selectedType = ChannelType.valueOf(intent.getStringExtra("channelType"))
        selected = ChannelType.values().indexOf(selectedType)
        showSelectStatus()

        // Hiding the share row still leaves it at index 2 in the row array, so the indices of the
        // other rows do not shift.
        if (ServiceFactory.getInstance().options.appConfig.channel.hideShareChannel) {
            findViewById<View>(R.id.share_channel).visibility = View.GONE
        }

        arrayOf(
            findViewById<RelativeLayout>(R.id.public_channel),
            findViewById<RelativeLayout>(R.id.private_channel),
            findViewById<RelativeLayout>(R.id.share_channel)
        ).forEachIndexed { index, view ->
            view.setOnClickListener {
                // A tap records the index and updates the icons, then returns the result and
                // finishes immediately.
                changed = true
                selected = index
                showSelectStatus()
                select()
            }
        }
    }
}
