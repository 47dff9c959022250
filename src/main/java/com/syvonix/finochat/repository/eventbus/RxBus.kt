/*
 * Broadcasts events through a PublishSubject, so subscribers see only events posted after they
 * subscribe. The observe methods narrow the stream by type or by key.
 */
package com.syvonix.finochat.repository.eventbus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {

    private val bus = PublishSubject.create<Any>()

    fun asObservable(): Observable<Any> = bus

    fun post(event: Any) {
        bus.onNext(event)
    }

    inline fun <reified T> observe(): Observable<T> {
        return asObservable().filter { it is T }.cast(T::class.java)
    }

    fun post(key: String, value: Any) {
        bus.onNext(KeyEvent(key, value))
    }

    fun <T> observe(key: String): Observable<T> {
        // Type erasure makes this match any KeyEvent, so the key filter does the selecting.
        return observe<KeyEvent<T>>()
                .filter { it.key == key }
                .map { it.value }
    }

}
