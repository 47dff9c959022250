package com.syvonix.finochat.netdisk.impl

import android.content.Context
import androidx.lifecycle.x
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.netdisk.api.NetDiskApi
import com.syvonix.finochat.netdisk.viewmodel.FileViewModel
import k.b.b0
import k.b.e0

class NetDiskApiImpl : NetDiskApi {
    override fun init(context: Context) {

    }

    /**
     * Passes FileViewModel's observed results to the emitter: a file list goes to onSuccess and an
     * error goes to onError.
     */
    override fun getPrivateFiles(): b0<out Any> {
        return b0.a(e0<List<SpaceFile>> {
            val fileViewModel = FileViewModel()
            fileViewModel.type = SpaceType.Private
            fileViewModel.files.a(x<List<SpaceFile>> { spaceFiles ->
                it.onSuccess(spaceFiles!!)
            })
            fileViewModel.error.a(x<Throwable> { throwable ->
                it.onError(throwable!!)
            })
            // Loading starts only after both observers are attached, so neither result can arrive
            // unobserved.
            fileViewModel.loadFiles()
        })
    }
}
