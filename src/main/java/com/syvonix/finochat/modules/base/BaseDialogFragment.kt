/*
 * Dialog fragment base that applies ThemeKit to the attaching context, so the theme is set before
 * the fragment creates its views.
 */
package com.syvonix.finochat.modules.base

import android.content.Context
import com.syvonix.finochat.repository.ThemeKit
import com.trello.rxlifecycle3.components.support.RxAppCompatDialogFragment

open class BaseDialogFragment : RxAppCompatDialogFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context?.let {
            ThemeKit.apply(it)
        }
    }

}
