// Stand-in for sellmair Disposer 1.1.0 (io.sellmair:disposer, served by no registry): the onStop and onDestroy
// disposers of a LifecycleOwner, which dispose what they hold when its lifecycle stops or is destroyed.
package io.sellmair.disposer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

val LifecycleOwner.onStop: Disposer get() = lifecycleDisposer(lifecycle, Lifecycle.Event.ON_STOP)

val LifecycleOwner.onDestroy: Disposer get() = lifecycleDisposer(lifecycle, Lifecycle.Event.ON_DESTROY)

private fun lifecycleDisposer(lifecycle: Lifecycle, event: Lifecycle.Event): Disposer {
    val disposer = CompositeDisposer()
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == event) disposer.dispose()
    })
    return disposer
}
