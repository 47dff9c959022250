/*
 * Wraps the LiveData-based FileViewModel in an RxJava Single so callers can fetch the private file
 * list; init does nothing.
 */
package com.syvonix.finochat.netdisk.impl

import android.content.Context
import androidx.lifecycle.Observer
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.netdisk.api.NetDiskApi
import com.syvonix.finochat.netdisk.viewmodel.FileViewModel
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe

class NetDiskApiImpl : NetDiskApi {
    override fun init(context: Context) {

    }

    override fun getPrivateFiles(): Single<out Any> {
        // Each subscription builds its own FileViewModel set to the private type and observes both
        // its files and its error. Whichever reaches the emitter first decides the Single, because
        // a Single delivers only one terminal signal.
        return Single.create(SingleOnSubscribe<List<SpaceFile>> {
            val fileViewModel = FileViewModel()
            fileViewModel.type = SpaceType.Private
            fileViewModel.files.observeForever(Observer<List<SpaceFile>> { spaceFiles ->
                it.onSuccess(spaceFiles!!)
            })
            fileViewModel.error.observeForever(Observer<Throwable> { throwable ->
                it.onError(throwable!!)
            })
            fileViewModel.loadFiles()
        })
    }
}
