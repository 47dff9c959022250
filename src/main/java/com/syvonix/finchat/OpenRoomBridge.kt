/*
 * Registers a web page handler that takes a room id in JSON, polls every 100 ms until the current
 * session can enter that room, and then opens the room screen once. One field holds the poll
 * subscription. Each new request disposes the previous poll, a match disposes it before
 * navigating, and destroying the activity disposes it so no navigation starts afterwards.
 */
package com.syvonix.finchat

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.repository.matrix.canEnter
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class OpenRoomBridge(private val activity: AppCompatActivity, private val webView: BridgeWebView) {
    companion object {
        const val LOG_TAG = "OpenRoomBridge"
    }

    internal lateinit var disposable: Disposable

    init {
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                disposePoll()
            }
        })
    }

    private fun disposePoll() {
        // The field stays unset until the first request arrives, so disposing must check it first.
        if (::disposable.isInitialized) disposable.dispose()
    }


    internal fun enterRoom(roomId: String) {
        ARouter.getInstance().build("/finoroom/roomActivity").apply {
            withString("roomId", roomId)
            // If the room screen is already in the task, the screens above it are closed rather
            // than another copy being stacked on top.
            withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            navigation(activity)
        }
    }

    fun openRoomWithRoomId() {
        webView.registerHandler("fin_openRoomWithRoomId") { data: String?, function: CallBackFunction ->
            var con = false
            (data?.let { json2Map(it) }?.let {
                val roomId = (it["roomId"] as String? ?: "")
                // Poll until the room is available locally, then open it once
                disposePoll()
                disposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                        .filter { ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.getRoom(roomId).canEnter() }
                        .asyncIO()
                        .subscribe({
                            disposable.dispose()
                            enterRoom(roomId)
                        }, {
                            // An error ends the poll; it is only logged, and the page is not told.
                            Log.e(LOG_TAG, it.localizedMessage)
                        })

                // The page gets its answer at once, before the room is ready; a null payload, or
                // one that json2Map maps to null, gets error 100 instead.
                function.success()
                con = true
            })
            if (!con) {
                function.error(100)
            }
        }
    }
}
