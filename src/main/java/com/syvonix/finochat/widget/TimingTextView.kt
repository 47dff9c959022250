/*
 * A countdown button: a click or autoTiming disables the view, calls onKick, then ticks once per
 * second for COUNT seconds before calling onComplete and re-enabling it, while stop or leaving the
 * window cancels the run.
 */
package com.syvonix.finochat.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.utils.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class TimingTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "TimingTextView"
        const val COUNT = 60L
    }

    var dispose: Disposable? = null

    init {
        setOnClickListener { timing(true) }
    }

    private fun timing(fromUser: Boolean) {
        isEnabled = false
        onTimingListener?.onKick(fromUser)
        // intervalRange(1, COUNT, 1, 1) emits 1, 2, … 60, the first after a one-second delay, so
        // onTick receives elapsed seconds rather than seconds remaining.
        dispose = Observable.intervalRange(1, COUNT, 1, 1, TimeUnit.SECONDS)
                .asyncIO()
                .doOnComplete {
                    onTimingListener?.onComplete()
                    isEnabled = true
                }
                .subscribe {
                    Log.e(TAG, "tick $it")
                    onTimingListener?.onTick(it)
                }
    }

    fun autoTiming() {
        timing(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose?.dispose()
    }

    fun stop() {
        // Disposing skips doOnComplete, so the view is re-enabled here and onComplete is not sent.
        isEnabled = true
        dispose?.dispose()
    }

    interface OnTimingListener {
        fun onKick(fromUser: Boolean)
        fun onTick(count: Long)
        fun onComplete()
    }

    var onTimingListener: OnTimingListener? = null

}
