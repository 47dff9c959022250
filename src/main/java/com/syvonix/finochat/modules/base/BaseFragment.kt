/*
 * Fragment base that applies ThemeKit on attach and sets up stop and destroy disposers in
 * onCreate. It offers LiveData helpers bound to this fragment's lifecycle. BaseActivity calls
 * onBackPressed on visible instances so they can consume the back press.
 */
package com.syvonix.finochat.modules.base

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.syvonix.finochat.repository.ThemeKit
import com.trello.rxlifecycle3.components.support.RxFragment
import io.sellmair.disposer.Disposer
import io.sellmair.disposer.onDestroy
import io.sellmair.disposer.onStop

open class BaseFragment : RxFragment() {

    /**
     * Both disposers are usable only after onCreate.
     */
    lateinit var onStopDisposer: Disposer
    lateinit var onDestroyDisposer: Disposer

    /**
     * The value is forced non-null, so a null emission throws inside the observer.
     */
    inline fun <reified T> LiveData<T>.observe(crossinline block: (T) -> Unit) {
        observe(this@BaseFragment, Observer { block(it!!) })
    }

    /**
     * Renamed because the extension above compiles to the same JVM signature.
     */
    @JvmName("observeLiveData")
    fun <T> observe(liveData: LiveData<T>, block: (T) -> Unit) {
        liveData.observe(this, Observer { block(it) })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context?.let {
            ThemeKit.apply(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onStopDisposer = this.onStop
        onDestroyDisposer = this.onDestroy
    }

    /**
     * Return true to consume the press; BaseActivity then stops asking other fragments and skips
     * its own back handling.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

}
