package com.syvonix.finochatmessage.chat.ui

import com.syvonix.finochatmessage.keyboard.EmoticonsKeyBoard

import k.b.p0.b
import k.b.s

import sj.keyboard.widget.FuncLayout

internal class FuncChangeListener(val activity: RoomActivity, private val onInvalidate: List<() -> Unit>) : FuncLayout.OnFuncChangeListener {
    override fun onFuncChange(key: Int) {
        // Only opening the function panel triggers the recent-image lookup.
        if (key == EmoticonsKeyBoard.FUNC_TYPE_FUNCTION) {
            // The first callback runs on every open, so the list must not be empty.
            onInvalidate[0]()
            j.q.a.i.a.a(s.fromCallable(RecentTakenImageCallable(this))
                    .filter(MediaItemFilter), activity)
                    .subscribeOn(b.b())
                    .observeOn(k.b.h0.c.a.a())
                    .subscribe(QuickSendImageConsumer(this), ErrorIgnoringConsumer)
        }
    }
}
