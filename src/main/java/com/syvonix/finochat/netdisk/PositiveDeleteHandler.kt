/*
 * Carries out the delete once the user confirms, with behaviour split by space type. In the public
 * space the file is only unpublished on the server. In any other space it is deleted on the server
 * and then removed from the local database, the adapter and the listings. Each outcome is reported
 * by a toast, and a failed request changes no local state.
 */
package com.syvonix.finochat.netdisk

import android.content.DialogInterface
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.PublicFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.netdisk.rest.netDiskApi
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.eventbus.SpaceFileRefreshEvent
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.utils.Log
import org.jetbrains.anko.toast

internal class PositiveDeleteHandler(private val action: ConfirmDeleteAction) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        if (action.type == SpaceType.Public) {
            // In the public space, deleting only unpublishes the file
            asyncIO(netDiskApi.public(action.file.netdiskID, PublicFile(false)))
                .subscribe({
                    // Keeps the in-memory file in step so later checks see it as unpublished.
                    action.file.public = false
                    action.activity.toast(action.activity.getString(R.string.net_del_ok))
                    SpaceFileRefreshEvent(SpaceType.Public).post()
                }, {
                    action.activity.toast(action.activity.getString(R.string.net_del_failed))
                })
        } else {
            asyncIO(
                baseNetDiskApi.deleteFile(action.file.netdiskID)
            )
                .subscribe({
                    // The row is dropped by netdisk ID, the same key the adapter lookup uses.
                    DbService.daoSession.spaceFileDao.deleteByKey(action.file.netdiskID)
                    action.filesAdapter?.getFile(action.file.netdiskID)?.let {
                        action.filesAdapter.deleteFile(it)
                    }
                    // A published file also shows in the public listing, so that listing refreshes
                    // too. For example, a public file deleted from another space with
                    // shouldRefresh true posts two events: Public, then that space's own.
                    if (action.file.public) {
                        SpaceFileRefreshEvent(SpaceType.Public).post()
                    }
                    if (action.shouldRefresh) {
                        SpaceFileRefreshEvent(action.type).post()
                    }
                    action.activity.toast(action.activity.getString(R.string.net_del_ok))
                    action.onDelete?.invoke()
                }, {
                    Log.e("FileSpaceFragment", "Delete file", it)
                    action.activity.toast(action.activity.getString(R.string.net_del_failed))
                })
        }
    }
}
