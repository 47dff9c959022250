/*
 * Favorites a netdisk file through NetdiskService, using a FileReq built from the file's type,
 * content, id and owner and the room id.
 */
package com.syvonix.finochat.netdisk

import android.app.Activity
import com.syvonix.finochat.model.space.FileReq
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.repository.netdisk.NetdiskService

internal class FavoriteFileAction(private val activity: Activity, private val file: SpaceFile, private val type: SpaceType, private val userId: String?, private val roomId: String?) : () -> Unit {
    override fun invoke() {
        NetdiskService.favorite(
            activity, FileReq(
                file.type, file.content!!, file.netdiskID, if (type == SpaceType.Public) {
                    userId
                } else {
                    file.owner
                }, roomId
            )
        )
    }
}
