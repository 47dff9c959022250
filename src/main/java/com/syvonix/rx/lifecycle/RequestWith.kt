package com.syvonix.rx.lifecycle

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Observable

/**
 * Ties a request to the lifecycle of the screen that makes it, so it is disposed with the screen.
 */
fun <T, E> Observable<T>.requestWith(provider: LifecycleProvider<E>): Observable<T> =
    bindToLifecycle(provider)
