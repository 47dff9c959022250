/*
 * Opens the operation monitor screen for a space file, passing the SpaceFile as an intent extra
 * under the key EXTRA_DATA_SPACE_FILE.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.netdisk.detail.SpaceDetailOperationMonitorViewActivity
import org.jetbrains.anko.startActivity

internal class OpenOperationMonitorAction(private val activity: Activity, private val file: SpaceFile) : () -> Unit {
    override fun invoke() {
        activity.startActivity<SpaceDetailOperationMonitorViewActivity>(
            "EXTRA_DATA_SPACE_FILE" to file
        )
    }
}
