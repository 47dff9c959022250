// Stand-in for sellmair Disposer 1.1.0 (io.sellmair:disposer, served by no registry): a Disposer collects
// Disposables and disposes them when it is disposed; it stays usable afterwards.
package io.sellmair.disposer

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

interface Disposer : Disposable {

    fun add(disposable: Disposable)

    operator fun plusAssign(disposable: Disposable) = add(disposable)
}

internal class CompositeDisposer : Disposer {
    private val disposables = CompositeDisposable()

    override fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    // clear(), not dispose(), so that disposables added later are kept until the next dispose.
    override fun dispose() = disposables.clear()

    override fun isDisposed(): Boolean = false
}
