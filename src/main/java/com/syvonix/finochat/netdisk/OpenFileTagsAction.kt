/*
 * Opens FileTagsActivity for one file, passing the whole SpaceFile as an intent extra under the
 * key "extra".
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.netdisk.detail.FileTagsActivity
import org.jetbrains.anko.startActivity

internal class OpenFileTagsAction(private val activity: Activity, private val file: SpaceFile) : () -> Unit {
    override fun invoke() {
        activity.startActivity<FileTagsActivity>("extra" to file)
    }
}
