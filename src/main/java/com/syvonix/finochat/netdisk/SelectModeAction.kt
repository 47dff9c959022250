/*
 * Turns on the files adapter's select mode when invoked; nothing here turns it off.
 */
package com.syvonix.finochat.netdisk

import com.syvonix.finochat.netdisk.adapter.FilesAdapter

internal class SelectModeAction(private val filesAdapter: FilesAdapter) : () -> Unit {
    override fun invoke() {
        filesAdapter.isSelectMode = true
    }
}
