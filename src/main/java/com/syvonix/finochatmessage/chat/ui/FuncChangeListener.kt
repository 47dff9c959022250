/*
 * Reacts to the emoticon keyboard switching panels, and acts only when the key is
 * FUNC_TYPE_FUNCTION. It runs an invalidate callback, then reads the newest recent image on an IO
 * thread and filters it through MediaItemFilter. On the main thread it hands any survivor to
 * QuickSendImageConsumer; errors are dropped. The chain is bound to the activity's lifecycle.
 */
package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard

import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import sj.keyboard.widget.FuncLayout

internal class FuncChangeListener(val activity: RoomActivity, private val onInvalidate: List<() -> Unit>) : FuncLayout.OnFuncChangeListener {
    override fun onFuncChange(key: Int) {
        if (key == EmoticonsKeyBoard.FUNC_TYPE_FUNCTION) {
            // Only the first callback in the list is run, so the list must hold at least one entry
            // or this throws.
            onInvalidate[0]()
            Observable.fromCallable(RecentTakenImageCallable(this))
                    .filter(MediaItemFilter).bindToLifecycle(activity)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(QuickSendImageConsumer(this), ErrorIgnoringConsumer)
        }
    }
}
