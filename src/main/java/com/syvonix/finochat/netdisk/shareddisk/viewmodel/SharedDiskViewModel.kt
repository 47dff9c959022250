/*
 * Wraps shared-disk REST calls for a screen, with one LiveData per result. Each method subscribes
 * through asyncIO, writes the result into its LiveData and adds the subscription to
 * compositeDisposable. That subscription is disposed in onCleared. Failures are reported
 * differently per call: filesByGroup and fileById fill error, delFile posts an empty id, and
 * groups and search only log.
 */
package com.syvonix.finochat.netdisk.shareddisk.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onError
import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.model.space.SharedDiskFiles
import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.netdisk.rest.sharedDiskApi
import com.syvonix.finochat.utils.Log

import io.reactivex.disposables.CompositeDisposable

class SharedDiskViewModel : ViewModel() {
    companion object {
        private const val TAG = "SharedDiskViewModel"
    }

    /**
     * The set is created lazily on the first request and lives until onCleared disposes it.
     */
    val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    val groups: MutableLiveData<List<SharedDiskGroup>> = MutableLiveData()
    val files: MutableLiveData<SharedDiskFiles> = MutableLiveData()
    val filesSearched: MutableLiveData<SharedDiskFiles> = MutableLiveData()

    /**
     * Holds the id of the last deleted file, or an empty string when the delete failed.
     */
    val delFile: MutableLiveData<String> = MutableLiveData()
    val file: MutableLiveData<SharedDiskFile> = MutableLiveData()

    val error: MutableLiveData<String> = MutableLiveData()

    /**
     * The large default size asks for all groups in a single page.
     */
    fun groups(page: Int = 0, size: Int = 10_000) {
        val disposable = sharedDiskApi.groups(page, size)
            .asyncIO()
            .subscribe({
                // Only the content list is kept, and the paging data of the response is dropped.
                groups.value = it.content
            }, {
                Log.e(TAG, "groups", it)
            })
        compositeDisposable.add(disposable)
    }

    fun filesByGroup(group: String, page: Int = 0, size: Int = 20, type: Int? = null) {
        val disposable = sharedDiskApi.files(group, page, size, type)
            .asyncIO()
            .subscribe({
                files.value = it
            }, {
                error.value = it.message
                Log.e(TAG, "filesByGroup", it)
            })
        compositeDisposable.add(disposable)

    }

    fun delFile(id: String) {
        val disposable = sharedDiskApi.delete(id)
            .asyncIO()
            .subscribe({
                delFile.value = id
            }, {
                delFile.value = ""
                Log.e(TAG, "delFile", it)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * The message goes into error through onError, and the subscribe error handler only logs.
     */
    fun fileById(id: String) {
        val disposable = sharedDiskApi.fileById(id)
            .asyncIO()
            .onError{ error.value = it.message }
            .subscribe({
                file.value = it
            }, {
                Log.e(TAG, "fileById", it)
            })

        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing stops pending requests, so their callbacks no longer write to LiveData after
        // the ViewModel is cleared.
        compositeDisposable.dispose()
    }

    fun search(key: String, type:Int?=null) {
        // A failed search is only logged and leaves filesSearched unchanged.
        val disposable = sharedDiskApi.searchFile("", fileName = key, netdiskType = type)
            .asyncIO()
            .subscribe({
                filesSearched.value = it
            },{
                Log.e(TAG,"search",it)
            })
        compositeDisposable.add(disposable)
    }

}
