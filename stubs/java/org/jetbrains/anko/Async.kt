// Stand-in for Anko commons 0.10.8 (org.jetbrains.anko:anko-commons, served by no registry): Async.kt,
// runOnUiThread for a Context and doAsync on a background thread (Java callers use the file class AsyncKt).
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler = Handler(Looper.getMainLooper())

private val backgroundExecutor = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else mainHandler.post { f() }
}

/**
 * Runs [task] on a background thread. As in Anko, a throwable from the task does not reach the caller:
 * it is logged and the returned Future completes.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = backgroundExecutor.submit<Unit> {
    try {
        task()
    } catch (t: Throwable) {
        Log.e("Anko", "doAsync", t)
    }
}
