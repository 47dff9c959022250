/*
 * Carries app-wide events through one shared MutableLiveData. Each observe call wraps it in a
 * MediatorLiveData that forwards matching events to an observer bound to the owner's lifecycle.
 * The bus keeps its latest value, so a new observer gets the last event if it matches.
 */
package com.syvonix.finochat.repository.eventbus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

object LiveDataBus {
    val bus = MutableLiveData<Any>()

    fun post(event: Any) {
        // Delivery moves to the main thread, and if several posts arrive before it runs, only the
        // last reaches observers.
        bus.postValue(event)
    }

    fun post(key: String, value: Any) {
        post(KeyEvent(key, value))
    }

    // Delivers only the posted events that are of type T
    inline fun <reified T> observe(owner: LifecycleOwner, noinline block: (T) -> Unit) {
        val result = MediatorLiveData<Any>()
        result.addSource(bus) {
            if (it is T) {
                result.value = it
            }
        }
        result.observe(owner, Observer { block(it as T) })
    }

    // Delivers the values of KeyEvents posted under the given key
    fun <T> observe(owner: LifecycleOwner, key: String, block: (T) -> Unit) {
        val result = MediatorLiveData<Any>()
        result.addSource(bus) {
            if (it is KeyEvent<*>) {
                result.value = it
            }
        }
        result.observe(owner, Observer {
            val event = it as KeyEvent<T>
            if (event.key == key) {
                block(event.value)
            }
        })
    }

}
