/*
 * Turns account-manager settings calls into RxJava streams for a settings screen. The callbacks
 * for cache size and cache clearing become an Observable and a Single. The notification flag is
 * read lazily and written directly. All state stays in the account manager from the service
 * factory.
 */
package com.syvonix.finochat.mine.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.SimpleCallBack
import com.syvonix.finochat.services.ServiceFactory

import io.reactivex.Single
import io.reactivex.Observable

class SettingViewModel(application: Application) : AndroidViewModel(application) {
    fun cacheSize(activity: BaseActivity): Observable<String> {
        return Observable.create { emitter ->
            ServiceFactory.getInstance().accountManager.getCacheSize(activity, object : SimpleCallBack<Long>() {
                override fun onSuccess(data: Long?) {
                    // A null size emits nothing; a byte count emits its formatFileSize text.
                    data?.let {
                        emitter.onNext(formatFileSize(it))
                    }
                }
            })
        }
    }

    fun clearCache(activity: BaseActivity): Single<Boolean> {
        // Single.create in the repackaged library
        return Single.create { emitter ->
            ServiceFactory.getInstance().accountManager.clearCacheSize(activity, object : SimpleCallBack<Void>() {
                // Failure becomes a false result rather than a stream error, so subscribers need
                // only a success handler.
                override fun onError(errCode: Int, errMsg: String?) {
                    emitter.onSuccess(false)
                }

                override fun onSuccess(info: Void?) {
                    emitter.onSuccess(true)
                }
            })
        }
    }

    fun isNotificationEnabled(): Observable<Boolean> {
        // fromCallable delays the read until subscription.
        return Observable.fromCallable {
            ServiceFactory.getInstance().accountManager.isNotificationEnabled()
        }
    }

    fun setNotificationEnabled(enable: Boolean): Observable<Boolean> {
        // The value is written at call time, before any subscription; the stream only echoes the
        // requested value.
        ServiceFactory.getInstance().accountManager.setNotificationEnabled(enable)
        return Observable.just(enable)
    }

}
