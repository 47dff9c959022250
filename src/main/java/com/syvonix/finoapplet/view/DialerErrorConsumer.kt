/*
 * Ends a failed dialer stream by closing the caller's LoadingDialog instance; a null throwable is
 * accepted and passed to the logger unchanged.
 */
package com.syvonix.finoapplet.view

import android.util.Log
import com.syvonix.utility.views.LoadingDialog
import io.reactivex.functions.Consumer

internal class DialerErrorConsumer(private val loadingDialog: LoadingDialog) : Consumer<Throwable> {
    /**
     * Dismisses the loading dialog and logs the error.
     */
    override fun accept(t: Throwable?) {
        loadingDialog.dismiss()
        Log.e("DialerErrorConsumer", "Dialer request failed", t)
    }

}
