package com.syvonix.finoapplet.view

import com.syvonix.utility.views.LoadingDialog
import io.reactivex.functions.Consumer

internal class ContactInviteErrorConsumer(private val loadingDialog: LoadingDialog) : Consumer<Throwable> {
    /**
     * Only dismisses the loading dialog; the error itself is dropped.
     */
    override fun accept(t: Throwable?) {
        loadingDialog.dismiss()
    }
}
